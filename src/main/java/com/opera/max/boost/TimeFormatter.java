/*
 * Turns millisecond durations into styled, localized text and tells callers how long that text
 * stays current. formatDuration shows days at 48 h and above, otherwise hours, minutes and
 * seconds. appendFormatted splits each localized format around its number and shrinks the unit
 * words. formatRemainder pairs the text with the delay until the shown value next changes, and
 * AppearanceSpec chooses compact or emphasized output and the appearance resources for numbers.
 */
package com.opera.max.boost;

import app.resources.ResourceIds;
import app.resources.ResourceIdsQuaternary;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;

import app.ui.ChartFormatter;
import common.JsonValues;

import com.opera.max.BoostApplication;
import com.opera.max.util.TextUtil;

public abstract class TimeFormatter {
    /**
     * The presets carry no resources, so createSpan returns null for them and their numbers get no
     * appearance span.
     */
    public static class AppearanceSpec {
        public static final AppearanceSpec NORMAL = new AppearanceSpec(false, false, 0, 0);
        public static final AppearanceSpec COMPACT = new AppearanceSpec(true, false, 0, 0);
        public static final AppearanceSpec COMPACT_EMPHASIZED = new AppearanceSpec(true, true, 0, 0);

        private final boolean compactMode;
        private final boolean emphasized;
        private final int appearanceRes;
        private final int spanRes;

        public AppearanceSpec(boolean compactMode, boolean emphasized, int appearanceRes, int spanRes) {
            this.compactMode = compactMode;
            this.emphasized = emphasized;
            this.appearanceRes = appearanceRes;
            this.spanRes = spanRes;
        }

        /**
         * isSpan selects the secondary resource, used for seconds, and falls back to the main one;
         * 0 means none.
         */
        public TextAppearanceSpan createSpan(Context context, boolean isSpan) {
            if (isSpan && spanRes != 0) {
                return new TextAppearanceSpan(context, spanRes);
            } else {
                return appearanceRes != 0 ? new TextAppearanceSpan(context, appearanceRes) : null;
            }

        }

        public boolean isCompact() {
            return compactMode;
        }

        public boolean isEmphasized() {
            return emphasized;
        }

        /**
         * Returns this same instance when the value is unchanged, otherwise a copy.
         */
        public AppearanceSpec withSpanRes(int spanRes) {
            return this.spanRes == spanRes ? this : new AppearanceSpec(compactMode, emphasized, appearanceRes, spanRes);
        }

        public AppearanceSpec withAppearanceRes(int appearanceRes) {
            return this.appearanceRes == appearanceRes ? this : new AppearanceSpec(compactMode, emphasized, appearanceRes, spanRes);
        }
    }

    /**
     * updateInterval is the number of ms until the text should be regenerated.
     */
    public static class FormattedTime {
        public final CharSequence text;
        public final long updateInterval;

        public FormattedTime(CharSequence text, long updateInterval) {
            this.text = text;
            this.updateInterval = updateInterval;
        }
    }

    /**
     * Splits formatString at its first %d: text before it becomes a prefix and text after it a
     * suffix (intPos + 2 skips those two characters). Both parts are lowercased, joined with
     * non-breaking spaces and shrunk by a unit span. For "%d min" the result is the number
     * followed by " min"; a format without %d contributes only the number.
     */
    private static void appendFormatted(SpannableStringBuilder spannable, String formatString,
            int value, boolean padded, CharacterStyle span) {
        int end;
        int prefixStart, prefixEnd;
        prefixStart = prefixEnd = 0;
        int spanStart = spannable.length();
        int suffixStart, suffixEnd;
        suffixStart = suffixEnd = 0;
        String format = "%d";
        int intPos = formatString.indexOf(format);
        if (intPos > 0) {
            prefixStart = spannable.length();
            spannable.append(TextUtil.replaceSpacesWithNbsp(formatString.substring(0, intPos).toLowerCase()));

            prefixEnd = spannable.length();
        }

        // Padding applies to minutes and seconds that follow an earlier part, as in 2 h 05 min.
        spannable.append(String.format(padded ? "%02d" : format, value));

        if (intPos != -1 && intPos + 2 < formatString.length()) {
            suffixStart = spannable.length();
            spannable.append(TextUtil.replaceSpacesWithNbsp(formatString.substring(intPos + 2).toLowerCase()));

            suffixEnd = spannable.length();
        }

        end = spannable.length();
        // The appearance span covers prefix, number and suffix together, and the unit spans are
        // layered over the text parts.
        if (span != null) {
            spannable.setSpan(span, spanStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (prefixEnd - prefixStart > 0) {
            spannable.setSpan(createUnitSpan(), prefixStart, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (suffixEnd - suffixStart > 0) {
            spannable.setSpan(createUnitSpan(), suffixStart, suffixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The interval runs until the displayed value changes. It is hourly above 48 h, and per second
     * up to one minute or in compact or sub-hour text. Otherwise it is per minute, with the same
     * 29 s shift formatDuration applies. isValue swaps in the complement within the unit, and a
     * zero interval becomes a whole unit.
     */
    public static FormattedTime formatRemainder(long remainder, AppearanceSpec appearance, boolean isValue) {
        if (remainder < 0) {
            return null;
        }

        CharSequence text = formatDuration(remainder, appearance);

        long updateInterval;
        if (remainder > 48 * 60 * 60 * 1000L) {
            updateInterval = remainder % (60 * 60 * 1000L);
            if (isValue)
                updateInterval = (60 * 60 * 1000L) - updateInterval;
            if (updateInterval == 0)
                updateInterval = 60 * 60 * 1000L;
        } else if (remainder <= 1 * 60 * 1000L) {
            updateInterval = remainder % 1000L;
            if (isValue)
                updateInterval = 1000L - updateInterval;
            if (updateInterval == 0)
                updateInterval = 1 * 1000L;
        } else {
            boolean second = appearance.isCompact() ||
                    remainder < 60 * 60 * 1000L;
            long unit = second ? 1000L : 60 * 1000L;
            // Example, non-compact 2 h 10 min 40 s: (7,840,000 + 29,000) % 60,000 = 9,000, so the
            // text is refreshed in 9 s.
            updateInterval = (second ? remainder : remainder + 29 * 1000L) % unit;
            if (isValue)
                updateInterval = unit - updateInterval;
            if (updateInterval == 0)
                updateInterval = unit;
        }

        return new FormattedTime(text, updateInterval);
    }

    private static CharacterStyle createUnitSpan() {
        if (JsonValues.useScaledSpans()) {
            return new ChartFormatter.ScaledSpan(0.8f);
        } else {
            return new RelativeSizeSpan(0.8f);
        }
    }

    public static CharSequence formatDuration(long duration, AppearanceSpec appearance) {
        if (duration < 0)
            duration = 0;

        Context context = BoostApplication.getAppContext();
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        Resources resources = BoostApplication.getAppContext().getResources();

        // Rounds to the nearest day, with an exact half rounding down: 60 h gives (72 h - 1 ms) /
        // 24 h = 2, while 61 h gives 3.
        if (duration >= 48 * 60 * 60 * 1000L) {
            int value = (int) ((duration + 12 * 60 * 60 * 1000L - 1) / (24 * 60 * 60 * 1000L));
            // In the emphasized and compact variants the plural resource formats the number; the
            // normal variant goes through appendFormatted so the unit gets its own span.
            if (appearance.isEmphasized()) {
                spannable.append(resources.getQuantityString(ResourceIdsQuaternary.pluralDaysEmphasized, value, value));
            } else if (appearance.isCompact()) {
                spannable.append(resources.getQuantityString(ResourceIdsQuaternary.pluralDays, value, value));
            } else {
                String formatString = resources.getQuantityString(ResourceIdsQuaternary.pluralDays, value);
                appendFormatted(spannable, formatString, value, false,
                        appearance.createSpan(context, false));
            }
        } else {
            boolean showSeconds;
            // Seconds are hidden in this case, so adding 29 s rounds to the nearest minute: 1 h 5
            // min 40 s shows as 1 h 6 min.
            if (duration > 60 * 60 * 1000L && !appearance.isCompact())
                duration += 29 * 1000L;

            long allSeconds = duration / 1000;
            long seconds = allSeconds % 60;
            allSeconds /= 60;
            long minutes = allSeconds % 60;
            long hours = allSeconds / 60;

            boolean showMinutes;

            if (hours > 0) {
                String hoursFormat = resources.getString(ResourceIds.hoursFormat);
                appendFormatted(spannable, hoursFormat, (int) hours, false,
                        appearance.createSpan(context, false));
                spannable.append('\u00A0');
            }

            // Seconds appear only below one hour or in compact text. Minutes appear when nonzero
            // or after hours, so 1 h 0 min still shows 00 minutes.
            showMinutes = hours == 0 || appearance.isCompact();
            if (minutes > 0 || spannable.length() > 0) {
                String minutesFormat = resources.getString(ResourceIds.minutesFormat);
                appendFormatted(spannable, minutesFormat, (int) minutes, spannable.length() > 0,
                        appearance.createSpan(context, false));
                if (showMinutes)
                    spannable.append('\u00A0');
            }

            showSeconds = showMinutes;
            // At 45 s the minute part is skipped and the seconds appear unpadded; a zero duration
            // still prints 0 seconds.
            if (showSeconds) {
                String secondsFormat = resources.getString(ResourceIds.secondsFormat);
                appendFormatted(spannable, secondsFormat, (int) seconds, spannable.length() > 0,
                        appearance.createSpan(context, true));
            }
        }

        return spannable;
    }
}
