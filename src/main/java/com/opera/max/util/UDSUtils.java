package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;

import app.ui.ActivityUtils;

/**
 * The device's own data saving mode (UDS), which the OEM edition of the app works with: whether
 * the device has it, whether the app has it on, and its settings screen.
 * <p>
 * The mode that the device enforces is the platform's Data Saver; the app keeps whether it asked
 * for UDS to be on.
 */
public final class UDSUtils {
    private static final String PREFS = "com.opera.max.uds";
    private static final String KEY_MODE = "uds.mode";
    private static volatile boolean supported;

    private UDSUtils() {
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether this package works with the device's UDS (set once, when the edition is read). */
    public static void setUdsSupported(boolean value) {
        supported = value;
    }

    public static boolean isUdsAvailable(Context context) {
        return supported;
    }

    /** Whether the app runs in UDS mode: supported, and not turned off by the user. */
    public static boolean isUdsMode() {
        return supported && prefs().getBoolean(KEY_MODE, true);
    }

    /** Whether the device is saving data right now. */
    public static boolean isUdsActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** Opens the device's data saving settings, where the user turns it on or off. */
    public static void openUdsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.startActivitySafely(context, intent);
    }

    public static void startUds(Context context) {
        prefs().edit().putBoolean(KEY_MODE, true).apply();
        openUdsSettings(context);
    }

    public static void enable(Context context) {
        startUds(context);
    }

    public static void stopUds(Context context) {
        prefs().edit().putBoolean(KEY_MODE, false).apply();
    }

    /** A change to the package of the UDS service: its removal ends UDS mode. */
    public static void onPrimaryPackageEvent(String packageName, String action, boolean replacing) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            stopUds(BoostApplication.getAppContext());
        }
    }

    public static void onSecondaryPackageEvent(String packageName, String action, boolean replacing) {
        onPrimaryPackageEvent(packageName, action, replacing);
    }

    /** Starts the app's service again when its restart alarm goes off. */
    public static class RestartAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isUdsMode()) {
                BoostUIService.start(context);
            }
        }
    }
}
