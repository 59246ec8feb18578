/*
 * Keeps, for each kind of tracked screen, card or dialog, how many times it was shown and when it
 * was last shown, and stores both in the private "ui.tracker" shared preferences. A singleton,
 * created on first use, holds a map from enum constant to entry. An entry is read from preferences
 * the first time any query or record call asks for that constant, and from then on the cached copy
 * is the one read and changed. Recording a view raises the count, stamps the current time and
 * writes both back as one string.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.util.TimeSpan;
import app.ui.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UiTracker {
    /**
     * Each constant's name() is its preferences key, so renaming a constant starts its count and
     * time again from zero.
     */
    public enum TrackedCard {
        MAIN_SCREEN,
        SETTINGS_SCREEN,
        RESULT_SCREEN,
        RATE_US_DIALOG,

        AD_CARD,
        AD_CARD_HIGH_PRIORITY,
        BG_DATA_ALERT_OPT_IN_CARD,
        HURRAY_CARD,
        INCREASE_SAVINGS_CARD,
        NOTIFICATION_OPT_IN_CARD,
        PROTECT_CARD,
        RATE_US_CARD,
        SEE_TIMELINE_CARD,
        SHARE_CARD,
        TOP_SAVERS_CARD,
        USAGE_ACCESS_CARD,
        BOOSTED_APPS_CARD,
        CAMOUFLAGED_IP_CARD,
        PRIVACY_ACTIVATED_CARD,
        SAVINGS_ACTIVATED_CARD,
        OEM_MANAGE_PRIVACY_CARD,
        SETTINGS_CARD,
        SAVINGS_REPORT_CARD,
        WHY_ADS_CARD,
        PRIVACY_REPORT_CARD,
        SAVINGS_REPORT_SIMPLE_CARD,
        PRIVACY_REPORT_SIMPLE_CARD,

        WEBVIEW_MAIN,
        WEBVIEW_EXTERNAL,
        TURN_SAVINGS_CARD,
        YOUTUBE_CARD,

        ADD_TIME_CARD,
        TIME_ADDED_CARD,

        WEB_APP_CARD,
        WEB_APP_BIG_CARD,
        WEB_APPS_CARD,
        UPGRADE_CARD,
        UPGRADE_BIG_CARD,
        ACTIVE_PLAN_CARD,
        ACTIVE_PLAN_BIG_CARD,

        PREMIUM_FEATURE_CARD,
        WIFI_RESULT_SCREEN,

        SWITCH_LOCATION_CARD,
    }

    private static UiTracker instance = null;

    /**
     * Returns the same instance on every call after the first; the constructor reads the
     * application context, so that context must exist by the first call.
     */
    public static UiTracker getInstance() {
        if (instance == null) {
            instance = new UiTracker();
        }
        return instance;
    }

    private static class TrackerEntry {
        private final TrackedCard card;
        /**
         * Zero when nothing is stored for the card or the stored value could not be parsed.
         */
        private long time;
        private int count;

        private TrackerEntry(TrackedCard card, long time, int count) {
            this.card = card;
            this.time = time;
            this.count = count;
        }

        // Stored as "<time>;<count>"
        public static TrackerEntry load(TrackedCard card, SharedPreferences preferences) {
            // For example "12345;3" gives time 12345 and count 3. A missing value, a token count
            // other than two, or an unparsable number yields time 0 and count 0, which
            // isNeverShown reads as never shown.
            String value = preferences.getString(card.name(), null);
            if (value != null) {
                List<String> tokens = StringUtils.split(value, ';', false);
                if (tokens.size() == 2) {
                    try {
                        long time = Long.valueOf(tokens.get(0));
                        int count = Integer.valueOf(tokens.get(1));
                        return new TrackerEntry(card, time, count);
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
            return new TrackerEntry(card, 0, 0);
        }

        /**
         * The in-memory time is set before writing, and the count is written as currently held, so
         * recordView must raise the count before calling this; apply() writes in the background.
         */
        private void save(long time, SharedPreferences preferences) {
            this.time = time;
            StringBuilder value = new StringBuilder();
            value.append(Long.toString(time));
            value.append(';');
            value.append(Integer.toString(count));
            preferences.edit().putString(card.name(), value.toString()).apply();
        }

        public TrackedCard getCard() {
            return card;
        }

        public long getTime() {
            return time;
        }

        public int getCount() {
            return count;
        }

        public boolean isNeverShown() {
            return count == 0;
        }

        /**
         * Count first, then save, so the stored string holds the new count together with the
         * current time.
         */
        public void recordView(SharedPreferences preferences) {
            count += 1;
            save(TimeSpan.now(), preferences);
        }
    }

    /**
     * Raw map from TrackedCard to TrackerEntry; getEntry casts each value back.
     */
    private final Map entries = new HashMap();

    private SharedPreferences preferences;

    private UiTracker() {
        preferences = BoostApplication.getAppContext().getSharedPreferences("ui.tracker", Context.MODE_PRIVATE);
    }

    /**
     * Loads and caches on a miss, so later calls for the same card return the same entry object
     * and see its updates.
     */
    private TrackerEntry getEntry(TrackedCard card) {
        TrackerEntry entry = (TrackerEntry) entries.get(card);
        if (entry == null) {
            entry = TrackerEntry.load(card, preferences);
            entries.put(entry.getCard(), entry);
        }
        return entry;
    }

    /**
     * Zero for a card never recorded.
     */
    public long getLastTime(TrackedCard card) {
        return getEntry(card).getTime();
    }

    public int getCount(TrackedCard card) {
        return getEntry(card).getCount();
    }

    public void recordShown(TrackedCard card) {
        getEntry(card).recordView(preferences);
    }

    /**
     * True once the stored or recorded count is above zero.
     */
    public boolean hasBeenShown(TrackedCard card) {
        return !getEntry(card).isNeverShown();
    }
}
