package app;

import android.app.ActivityManager;

/**
 * The app's process state as the notification code asks for it: busy while one of the app's own
 * screens is in front, where the user already sees what a notification would tell.
 */
public final class AppState {
    private static final AppState state = new AppState();

    private AppState() {
    }

    public static AppState getState() {
        return state;
    }

    public boolean isBusy() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
