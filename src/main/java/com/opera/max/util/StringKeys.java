package com.opera.max.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.web.NotificationHelper;

import app.ui.ActivityUtils;

/**
 * The permission to post notifications (Android 13 and later): whether it is missing, asking for
 * it with the reason of the feature that needs it, and the system's notification settings.
 */
public final class StringKeys {
    /** The request code of the permission request. */
    public static final int REQUEST_CODE = 0x4e50;

    private StringKeys() {
    }

    /** The features that post notifications, each with why it asks. */
    public enum StringKeyType {
        MasterNotification(R.string.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WITH_DATA_CONTROL_SHORTCUTS_Q),
        BgDataUsageAlerts(R.string.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WHEN_APPS_USE_TOO_MUCH_BACKGROUND_DATA_Q),
        WiFiAlerts(R.string.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WHEN_YOUR_PHONE_CONNECTS_TO_AN_UNTRUSTED_WI_FI_NETWORK_Q);

        private final int rationale;

        StringKeyType(int rationale) {
            this.rationale = rationale;
        }

        public int getRationale() {
            return rationale;
        }
    }

    /** Where the app asks for the permission on its own. */
    public enum Section {
        Card(R.string.DREAM_APP_NEEDS_YOUR_PERMISSION_TO_SHOW_YOU_NOTIFICATIONS_ABOUT_DATA_USAGE_BY_APPS_WI_FI_CONNECTION_SECURITY_AND_MORE);

        private final int stringId;

        Section(int stringId) {
            this.stringId = stringId;
        }

        public int getStringId() {
            return stringId;
        }

        public int getRationale() {
            return stringId;
        }
    }

    /** Whether the app must still be granted the permission to post notifications. */
    public static boolean needsPermission() {
        return Build.VERSION.SDK_INT >= 33 && BoostApplication.getAppContext()
                .checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean needsAccess() {
        return needsPermission();
    }

    /** The app may not post notifications. */
    public static boolean isDisabled() {
        return needsPermission();
    }

    /**
     * Tells why the feature needs the permission, then asks for it. False when it can't be asked
     * (no screen, or no need).
     */
    public static boolean showPermissionDialog(Context context, StringKeyType type) {
        final Activity activity = ActivityUtils.getActivity(context);
        if (activity == null || !needsPermission()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.PERMISSION_TITLE)
                .setMessage(type.getRationale())
                .setPositiveButton(R.string.enable_notifications_action, (dialog, which) -> requestAccess(activity, type))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    public static void requestAccess(Activity activity, StringKeyType type) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
    }

    /** Asks for the permission when it is missing; no reason is shown. */
    public static void requestIfNeeded(Activity activity) {
        if (needsPermission()) {
            requestAccess(activity, StringKeyType.MasterNotification);
        }
    }

    /** A granted permission takes effect at once. */
    public static void handlePermissionResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            NotificationHelper.getInstance().refreshEnabled();
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        handlePermissionResult(activity, requestCode, grantResults);
    }

    /** Opens the system's notification settings of the app, where the user turns them on. */
    public static void showSettingsPrompt(Context context, StringKeyType type) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        ActivityUtils.startActivitySafely(context, intent);
    }
}
