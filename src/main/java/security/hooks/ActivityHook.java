package security.hooks;

import android.app.Activity;

/**
 * The point where a build can attach its own handling to an activity before the activity is
 * created. Like app.ui.listeners.ActivityHooks, this build attaches nothing.
 */
public final class ActivityHook {

    public static void attach(Activity activity) {
    }
}
