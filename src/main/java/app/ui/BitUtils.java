package app.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.Objects;

/**
 * Small helpers the app shares: flag tests, PendingIntent flags, receiver registration, permission
 * results and a few comparisons and formats.
 */
public abstract class BitUtils {

    /** Added to the flags of every PendingIntent the app creates. */
    public static final int flagMask = PendingIntent.FLAG_IMMUTABLE;

    public static final int updateFlags = PendingIntent.FLAG_UPDATE_CURRENT | flagMask;

    public enum Result {
        Granted,
        Denied,
        Unknown;

        public boolean isGranted() {
            return this == Granted;
        }

        public boolean isDenied() {
            return this == Denied;
        }
    }

    /** True when every bit of flag is set in flags. */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /** Pinned shortcuts and notification channels both need Android 8. */
    public static boolean isApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Receivers stay reachable by other apps, as they were before Android 14 asked for a choice.
     * Returns the sticky intent, if any.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, true);
    }

    /** With exported false, only the app's own broadcasts reach the receiver. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        return ContextCompat.registerReceiver(context, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int toInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    public static String formatCount(long count) {
        return NumberFormat.getIntegerInstance().format(count);
    }

    public static String[] toPermissionArray(String permission) {
        return new String[]{permission};
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /** The outcome for one permission out of the arrays that onRequestPermissionsResult gets. */
    public static Result parseResult(String permission, String[] permissions, int[] results) {
        if (permissions != null && results != null) {
            for (int i = 0; i < permissions.length && i < results.length; ++i) {
                if (permission.equals(permissions[i])) {
                    return results[i] == PackageManager.PERMISSION_GRANTED ? Result.Granted : Result.Denied;
                }
            }
        }
        return Result.Unknown;
    }

    /** Opens the system page of this app, where its permissions are set. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityUtils.startActivitySafely(context, intent);
    }

    /**
     * Sends the intent; allowStart lets it start an activity on Android 14 and later. A cancelled
     * intent gives false.
     */
    public static boolean send(PendingIntent intent, boolean allowStart) {
        try {
            if (allowStart && Build.VERSION.SDK_INT >= 34) {
                intent.send(ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle());
            } else {
                intent.send();
            }
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
