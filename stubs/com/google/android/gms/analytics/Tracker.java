/*
 * Stand-in for Google Analytics for Android (play-services-analytics; its implementation,
 * play-services-analytics-impl, is not served here), under the names that the app's code calls.
 * The analytics service is never reached: hits are built and then dropped.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    /** Sample rate, in percent. */
    public void a(float sampleRate) {
    }

    /** Session timeout, in seconds. */
    public void b(long seconds) {
    }

    /** a, b and c switch on collection features: activity, exceptions, advertising id. */
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }

    /** Sends a hit: no service is reached, so it is dropped. */
    public void a(Map<String, String> hit) {
    }
}
