package com.opera.max.ui.grace.intro;

import android.app.Activity;
import android.content.Intent;

import com.opera.max.ui.dashboard.SettingsFacade;

/**
 * The introduction as the ultra launcher shows it: a separate component, so that it can be enabled
 * apart from the main one, which returns to the launcher when done.
 */
public class IntroductionActivityUltraLauncher extends IntroductionActivity {

    /**
     * Opens the introduction while the first run was not shown yet, with the launcher's intent to
     * follow it. Returns whether it was opened; the caller then finishes.
     */
    public static boolean startIfNeeded(Activity activity, Intent intent) {
        if (SettingsFacade.isFirstRunShown()) {
            return false;
        }
        start(activity, IntroductionActivityUltraLauncher.class, intent, true);
        return true;
    }
}
