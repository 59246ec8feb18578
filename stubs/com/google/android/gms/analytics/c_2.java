/*
 * Stand-in for Google Analytics for Android (play-services-analytics; its implementation,
 * play-services-analytics-impl, is not served here), under the names that the app's code calls.
 * The analytics service is never reached: hits are built and then dropped.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builds one event hit: category, action, label, interaction flag and custom dimensions. */
public final class c_2 {
    private final Map<String, String> hit = new HashMap<>();

    public c_2(String category, String action) {
        hit.put("category", category);
        hit.put("action", action);
    }

    /** The label. */
    public c_2 b(String label) {
        hit.put("label", label);
        return this;
    }

    /** Marks the hit as not caused by the user. */
    public c_2 a(boolean nonInteraction) {
        hit.put("nonInteraction", String.valueOf(nonInteraction));
        return this;
    }

    /** A custom dimension by its slot. */
    public c_2 a(int index, String value) {
        hit.put("cd" + index, value);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
