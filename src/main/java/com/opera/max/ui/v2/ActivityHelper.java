package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Intent;

import app.ui.ActivityUtils;

/**
 * The transition helpers under the name the debug and feedback screens use: screens open with the
 * entering transition and close, from finish(), with the exiting one.
 */
public abstract class ActivityHelper extends UiUtils {

    public static void openWith(Activity activity, Intent intent) {
        ActivityUtils.startActivityWithEnterTransition(activity, intent);
    }

    public static void onFinish(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    public static void onActivityFinished(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }

    public static void applyFinishTransition(Activity activity) {
        ActivityUtils.overrideExitTransition(activity);
    }
}
