package com.opera.max.util;

import android.app.Activity;

import com.opera.max.web.LocaleUtils;

import app.ui.ActivityUtils;

/**
 * What every screen does as it is created: the app's language and the navigation bar's style.
 */
public final class ActivitySetup {

    private ActivitySetup() {
    }

    /** Call from onCreate, after super.onCreate and before the content is set. */
    public static void prepare(Activity activity) {
        LocaleUtils.updateLocale(activity);
        ActivityUtils.applyLightNavigationBar(activity);
    }
}
