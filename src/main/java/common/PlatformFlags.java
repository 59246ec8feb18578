package common;

import android.os.Build;

/**
 * What the platform the app runs on lets it show.
 */
public final class PlatformFlags {
    /** Android 11 and later ignore the custom view and the gravity of a text toast. */
    public static final boolean restrictsToastViews = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    /** From Android 8 a toast of our own over other apps is an overlay that needs the user's grant. */
    public static final boolean restrictsCustomToasts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /** Telling whether Settings is in the foreground needs the usage stats of Android 5.1. */
    public static final boolean supportsSettingsShortcut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    /** Android 8 lets an activity ask the system to dismiss the keyguard, secure or not. */
    public static final boolean keyguardDismissSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /** Before Android 8 a secure keyguard stays after the lock screen closes, so the user is told to unlock it. */
    public static final boolean unlockHintSupported = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

    /** From Android 8 a notification vibrates as its channel says, so no pattern of its own is set. */
    public static final boolean skipVibrationPattern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /** From Android 7 a collapsed notification shows the large icon beside its text. */
    public static final boolean showLargeIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    private PlatformFlags() {
    }
}
