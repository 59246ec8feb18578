package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the timeline that outlive the screen, kept in their own preferences file: whether
 * the user has rated the app, so that the timeline stops asking.
 */
public class TimelineController {
    private static TimelineController instance;

    private final SharedPreferences prefs;

    private TimelineController(Context context) {
        prefs = context.getSharedPreferences("com.opera.max.ui.v2.timeline", Context.MODE_PRIVATE);
    }

    public static synchronized TimelineController getInstance(Context context) {
        if (instance == null) {
            instance = new TimelineController(context.getApplicationContext());
        }
        return instance;
    }

    public void setRated(boolean rated) {
        prefs.edit().putBoolean("rated", rated).apply();
    }
}
