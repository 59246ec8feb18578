package security.init;

import android.app.Activity;

/**
 * The point where a build can prepare an activity before it is created. Like
 * app.ui.listeners.ActivityHooks, this build prepares nothing.
 */
public final class ActivityInit {

    public static void process(Activity activity) {
    }
}
