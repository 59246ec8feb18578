package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * Counts, per screen, card or feature, how often it was shown and when last, kept in the
 * "analytics.tracker" preferences as "<time>;<count>" under the constant's name. Constants of the
 * same name in two of the enums share one entry.
 */
public class AnalyticsTracker {

    public enum Screen {
        SETTINGS_SCREEN
    }

    public enum Feature {
        FEELING_LUCKY_CARD,
        FB_SHORTCUT_CARD,
        WEBVIEW_FACEBOOK,
        RECOMMENDED_APPS_CARD
    }

    public enum Counter {
        WEBVIEW_FACEBOOK
    }

    public enum Event {
        SEE_TIMELINE_BIG_CARD,
        INSTAGRAM_CARD,
        BOOST_RESULT_CARD
    }

    public enum Card {
        VIP_CARD,
        VIP_CARD_BIG,
        ENABLE_LOCKSCREEN_CARD,
        ENABLE_LOCKSCREEN_BIG_CARD,
        LAUNCHER_CARD
    }

    private static AnalyticsTracker instance;

    private final SharedPreferences preferences;

    private AnalyticsTracker(Context context) {
        preferences = context.getSharedPreferences("analytics.tracker", Context.MODE_PRIVATE);
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null)
            instance = new AnalyticsTracker(BoostApplication.getAppContext());
        return instance;
    }

    private long[] load(Enum<?> key) {
        String value = preferences.getString(key.name(), null);
        if (value != null) {
            int sep = value.indexOf(';');
            if (sep > 0) {
                try {
                    return new long[]{Long.parseLong(value.substring(0, sep)), Long.parseLong(value.substring(sep + 1))};
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new long[]{0, 0};
    }

    /** Counts one more showing of the key, at this time. */
    public synchronized void record(Enum<?> key) {
        long count = load(key)[1] + 1;
        preferences.edit().putString(key.name(), System.currentTimeMillis() + ";" + count).apply();
    }

    public void track(Enum<?> key) {
        record(key);
    }

    public void reportScreen(Screen screen) {
        record(screen);
    }

    public synchronized int getCount(Enum<?> key) {
        return (int) load(key)[1];
    }

    /** Milliseconds since the key was last recorded; Long.MAX_VALUE when it never was. */
    public synchronized long getTimeSince(Enum<?> key) {
        long[] entry = load(key);
        return entry[1] == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - entry[0];
    }
}
