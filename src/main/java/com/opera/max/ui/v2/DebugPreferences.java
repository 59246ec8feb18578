package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Switches of the debug screens, and flags kept for debugging. The debug settings that the engine
 * reads (ping headers, extra headers, background alerts) stand in AppSettings.
 */
public final class DebugPreferences {

    /** Debug builds turn these on; a release keeps them off. */
    public static boolean drawHotspot = false;
    public static boolean sYoutubeBlockEnabled = false;
    public static boolean referrerFileDisabled = false;

    private static DebugPreferences instance;

    private final SharedPreferences prefs;

    /** Whether the Facebook overlay may be shown. */
    public final Flag fbOverlayPref;
    /** Set once to restrict YouTube at the next rebuild of the app list. */
    public final Flag youtubeBlock;

    private DebugPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.max.debug", Context.MODE_PRIVATE);
        fbOverlayPref = new Flag("fb_overlay", true);
        youtubeBlock = new Flag("youtube_block", false);
    }

    public static synchronized DebugPreferences getInstance(Context context) {
        if (instance == null)
            instance = new DebugPreferences(context);
        return instance;
    }

    Flag newFlag(String key, boolean defaultValue) {
        return new Flag(key, defaultValue);
    }

    /** A boolean kept in the debug preferences. */
    public final class Flag {
        private final String key;
        private final boolean defaultValue;

        private Flag(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public boolean isSet() {
            return prefs.getBoolean(key, defaultValue);
        }

        public void set(boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }
}
