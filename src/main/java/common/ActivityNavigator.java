package common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.ui.ActivityUtils;

/**
 * Opens screens with the app's entering transition and closes them with its exiting one.
 */
public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    public static void start(Context context, Intent intent) {
        ActivityUtils.startActivityWithEnterTransition(context, intent);
    }

    /** Called from finish(): the closing screen slides out. */
    public static void exit(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }
}
