/*
 * Stand-in for Google Analytics for Android (play-services-analytics; its implementation,
 * play-services-analytics-impl, is not served here), under the names that the app's code calls.
 * The analytics service is never reached: hits are built and then dropped.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** Opts the app out of sending hits; none is sent here anyway. */
    public void b(boolean optOut) {
    }
}
