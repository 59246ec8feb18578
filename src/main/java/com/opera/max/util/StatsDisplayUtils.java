/*
 * Static helpers and two enums that describe how traffic statistics are shown. The helpers turn
 * WebUsage traffic counters and raw byte counts into percentage pairs, display values and percent
 * text through TextUtil, ChartFormatter and StringUtils. DisplayFormat (bytes or percents) and
 * DisplayVariant (which kind of traffic view) each move between screens under their own fixed key.
 * They are stored with saveToBundle or putIntoIntent and read back with fromBundle, which falls
 * back to a default that the caller supplies. DisplayVariant also defines the summary card's
 * three-tab cycle and maps each variant to a label resource.
 */
package com.opera.max.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import app.resources.ResourceIds;
import app.ui.ChartFormatter;
import app.ui.StringUtils;
import com.opera.max.web.WebUsage;

public abstract class StatsDisplayUtils extends ChartFormatter {
    public static Pair pairStats(WebUsage.TrafficCounter total, WebUsage.TrafficCounter p) {
        // Takes the sent-and-pending bytes of both counters, total's first, and hands them to
        // TextUtil.percentagePair with 1 as the third argument; pairOf does the same for raw byte
        // counts.
        return TextUtil.percentagePair(total.getSentAndPending(), p.getSentAndPending(), 1);
    }

    public static long getTimestamp(WebUsage.TrafficCounter statistics) {
        // Derived from the counter's net received bytes, passed through
        // ChartFormatter.toDisplayValue.
        return ChartFormatter.toDisplayValue(statistics.getNetReceived());
    }

    /** The bytes of the second strip of a foreground/background row: the background ones. */
    public static long getSecondaryBytes(WebUsage.TrafficDelta item) {
        return item.getExtraReceived();
    }

    public static String formatTitle(WebUsage.TrafficCounter statistics) {
        // Uses the counter's whole-number percentage, formatted by StringUtils.formatPercent.
        return StringUtils.formatPercent(statistics.getPercentInt());
    }

    public static Pair pairOf(long l, long l2) {
        return TextUtil.percentagePair(l, l2, 1);
    }

    public enum DisplayFormat {
        BYTES,
        PERCENTS;

        /**
         * Returns defaultValue when the bundle is null or has no EXTRA_DISPLAY_FORMAT entry; a
         * Serializable of another type under that key makes the cast throw ClassCastException.
         */
        public static DisplayFormat fromBundle(Bundle arguments, DisplayFormat defaultValue) {
            DisplayFormat displayFormat = defaultValue;
            if (arguments != null) {
                DisplayFormat displayFormat2 = (DisplayFormat) arguments.getSerializable("EXTRA_DISPLAY_FORMAT");
                displayFormat = defaultValue;
                if (displayFormat2 != null) {
                    displayFormat = displayFormat2;
                }
            }
            return displayFormat;
        }

        public boolean isBytes() {
            return this == BYTES;
        }

        public boolean isPercents() {
            return this == PERCENTS;
        }

        public boolean isPercent() {
            // Delegates to isPercents, so both names always agree.
            return isPercents();
        }

        /** The other format: the summary card toggles between the two. */
        public DisplayFormat next() {
            return this == BYTES ? PERCENTS : BYTES;
        }

        public void saveToBundle(Bundle to) {
            // Writes under the same key that fromBundle reads, so a saved format restores as
            // itself.
            to.putSerializable("EXTRA_DISPLAY_FORMAT", this);
        }

        public void putIntoIntent(Intent intent) {
            // Uses that key too, so a receiving screen can pass the intent's extras bundle to
            // fromBundle.
            intent.putExtra("EXTRA_DISPLAY_FORMAT", this);
        }
    }

    public enum DisplayVariant {
        SAVINGS,
        USAGE,
        WASTED_DATA,
        FG_AND_BG,
        FG_BG_NO_USAGE_ACCESS,
        FREE_BASICS_SAVINGS,
        FREE_BASICS_INFO,
        USAGE_AND_SAVINGS;

        /** The variants that the summary card's tabs show, in tab order. */
        private static final DisplayVariant[] SUMMARY_TABS = {USAGE_AND_SAVINGS, SAVINGS, USAGE};

        public static int count() {
            // Counts only the summary tabs, 3, not the eight variants that values() returns.
            return SUMMARY_TABS.length;
        }

        /** The summary card's next tab after this one (the first after the last). */
        public DisplayVariant next() {
            for (int i = 0; i < SUMMARY_TABS.length; i++) {
                if (SUMMARY_TABS[i] == this) {
                    // Wraps with modulo: USAGE sits at index 2, and (2 + 1) % 3 = 0, so
                    // USAGE_AND_SAVINGS follows it.
                    return SUMMARY_TABS[(i + 1) % SUMMARY_TABS.length];
                }
            }
            // Reached only by variants without a tab, such as WASTED_DATA, which jump to the first
            // tab.
            return SUMMARY_TABS[0];
        }

        /** Whether the summary card has no tab for this variant. */
        public boolean needsReset() {
            for (DisplayVariant tab : SUMMARY_TABS) {
                if (tab == this) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same fallback rules as DisplayFormat.fromBundle, read from the EXTRA_DISPLAY_VARIANT
         * key.
         */
        public static DisplayVariant fromBundle(Bundle arguments, DisplayVariant defaultValue) {
            DisplayVariant displayVariant = defaultValue;
            if (arguments != null) {
                DisplayVariant displayVariant2 = (DisplayVariant) arguments.getSerializable("EXTRA_DISPLAY_VARIANT");
                displayVariant = defaultValue;
                if (displayVariant2 != null) {
                    displayVariant = displayVariant2;
                }
            }
            return displayVariant;
        }

        public boolean isFgAndBg() {
            return this == FG_AND_BG;
        }

        /** No variant shows the foreground traffic alone. */
        public boolean isForegroundOnly() {
            return false;
        }

        /** No variant shows the background traffic alone. */
        public boolean isBackgroundOnly() {
            return false;
        }

        public boolean isFgBgNoUsageAccess() {
            return this == FG_BG_NO_USAGE_ACCESS;
        }

        public boolean isFreeBasicsInfo() {
            return this == FREE_BASICS_INFO;
        }

        public boolean isFreeBasicsSavings() {
            return this == FREE_BASICS_SAVINGS;
        }

        public boolean isSavings() {
            return this == SAVINGS;
        }

        public boolean isUsage() {
            return this == USAGE;
        }

        public boolean isWastedData() {
            return this == WASTED_DATA;
        }

        public void saveToBundle(Bundle to) {
            to.putSerializable("EXTRA_DISPLAY_VARIANT", this);
        }

        public void putIntoIntent(Intent intent) {
            intent.putExtra("EXTRA_DISPLAY_VARIANT", this);
        }

        public int getLabelResId() {
            // SAVINGS and FG_BG_NO_USAGE_ACCESS share the savings label; USAGE, USAGE_AND_SAVINGS
            // and both Free Basics variants fall through to the default label.
            switch (this) {
                case SAVINGS:
                case FG_BG_NO_USAGE_ACCESS:
                    return ResourceIds.savingsLabel;
                case WASTED_DATA:
                    return ResourceIds.wastedDataLabel;
                case FG_AND_BG:
                    return ResourceIds.foregroundBackgroundLabel;
                default:
                    return ResourceIds.defaultLabel;
            }
        }
    }
}
