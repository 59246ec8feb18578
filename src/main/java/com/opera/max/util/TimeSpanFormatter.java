/*
 * Turns time spans and durations into display text. formatRange picks an all-time label, a month
 * or day range, today, yesterday or a single date by comparing the span's calendar boundaries
 * through TimeSpan helpers. totalDuration sorts spans with StartComparator and merges overlaps
 * before summing, and the formatDuration, format and formatShortDuration variants all funnel into
 * formatDurationFull with different flag defaults.
 */
package com.opera.max.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.opera.max.global.R;

public abstract class TimeSpanFormatter {

    /**
     * Orders spans by start only; spans with equal starts compare as 0 whatever their ends.
     * Explicit comparisons avoid casting a long difference to int.
     */
    private static class StartComparator implements Comparator<TimeSpan> {

        private final boolean ascending;

        public StartComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(TimeSpan timeSpan1, TimeSpan timeSpan2) {
            long start1 = timeSpan1.getStart();
            long start2 = timeSpan2.getStart();
            if (start1 == start2) {
                return 0;
            } else if (start1 < start2) {
                // timeSpan1 starts earlier
                return ascending ? -1 : 1;
            } else {
                // timeSpan2 starts earlier
                return ascending ? 1 : -1;
            }
        }
    }

    public static String formatRange(Context context, TimeSpan timeSpan) {
        // A null span, or one ending at Long.MAX_VALUE as unbounded() and clamped() can produce,
        // reads as all time.
        if (timeSpan == null || timeSpan.getEnd() == Long.MAX_VALUE) {
            return context.getResources().getString(R.string.v5_format_range_all_time);
        }

        long startTimestamp = timeSpan.getStart();
        long endTimestamp = timeSpan.getEnd();
        // The end is exclusive, so end minus one is the last covered millisecond; max keeps a
        // zero-length span at its start.
        long lastTimestamp = Math.max(startTimestamp, endTimestamp - 1);

        // A span crossing a month boundary shows months and year only.
        if (TimeSpan.startOfMonth(startTimestamp) != TimeSpan.startOfMonth(lastTimestamp)) {
            return DateUtils.formatDateRange(context, startTimestamp, endTimestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
        }

        // This catches a multi-day span within one month. Example: today() ends at next midnight,
        // so its start day differs from its end day but equals its last day, and it falls through
        // to the today label.
        if (TimeSpan.startOfDay(startTimestamp) != TimeSpan.startOfDay(endTimestamp)
                && TimeSpan.startOfDay(startTimestamp) != TimeSpan.startOfDay(lastTimestamp)) {
            return DateUtils.formatDateRange(context, startTimestamp, endTimestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        }

        if (TimeSpan.isToday(startTimestamp)) {
            return context.getResources().getString(R.string.v5_format_range_today);
        }

        if (TimeSpan.isYesterday(startTimestamp)) {
            return context.getResources().getString(R.string.v5_format_range_yesterday);
        }

        // A single day other than today or yesterday shows month and day without the year.
        return DateUtils.formatDateTime(context, startTimestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    private static final StartComparator comparator = new StartComparator(true);

    public static long totalDuration(List<TimeSpan> timeSpans) {
        // Sorts the caller's list in place, so its order changes; an empty list gives 0.
        Collections.sort(timeSpans, comparator);
        long totalTime = 0;
        TimeSpan currentTimeSpan = null;

        for (TimeSpan span : timeSpans) {
            if (currentTimeSpan == null) {
                currentTimeSpan = span;
            } else {
                // Example: [0,10), [5,20) and [30,40) merge the first two into [0,20) and sum 20 +
                // 10 = 30. contains is half-open, so a span starting exactly at the current end is
                // added separately, giving the same total.
                if (currentTimeSpan.contains(span.getStart())) {
                    if (currentTimeSpan.getEnd() < span.getEnd()) {
                        currentTimeSpan = new TimeSpan(currentTimeSpan.getStart(), span.getEnd() - currentTimeSpan.getStart());
                    }
                } else {
                    totalTime += currentTimeSpan.getDuration();
                    currentTimeSpan = span;
                }
            }
        }

        if (currentTimeSpan != null) {
            totalTime += currentTimeSpan.getDuration();
        }

        return totalTime;
    }

    public static String formatDuration(Context context, long duration, boolean withColon, boolean forDetail) {
		return formatDurationFull(context, duration, withColon, forDetail, false);
	}

    public static String formatDuration(Context context, long duration, boolean withColon) {
        return formatDurationFull(context, duration, withColon, false, false);
    }

    public static String formatDuration(Context context, long duration, boolean withColon, boolean forDetail, boolean forAction) {
        return formatDurationFull(context, duration, withColon, forDetail, forAction);
    }

    public static String format(Context context, long duration, boolean withColon, boolean forDetail) {
        return formatDurationFull(context, duration, withColon, forDetail, false);
    }

    public static String format(Context context, long duration, boolean withColon, boolean forDetail, boolean forAction) {
        return formatDurationFull(context, duration, withColon, forDetail, forAction);
    }

    public static String formatDurationFull(Context context, long duration, boolean withColon, boolean forDetail, boolean forAction) {
        // Only one unit class is shown: days alone, hours and minutes, or seconds. withColon picks
        // the plain string resources; otherwise the quantity strings choose the plural form.
        String text = "";

        if (duration >= DateUtils.DAY_IN_MILLIS) {
            // Whole days only: 36 hours gives 1 day and the remainder is dropped.
            int days = (int)(duration / DateUtils.DAY_IN_MILLIS);
            if (withColon) {
                text = context.getResources().getString(R.string.v5_n_days, days);
            } else {
                text = context.getResources().getQuantityString(R.plurals.v5_n_days_spaced, days, days);
            }
        } else if (duration >= DateUtils.MINUTE_IN_MILLIS) {
            int hours = (int)(duration / DateUtils.HOUR_IN_MILLIS);
            int minutes = (int)((duration % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
            String hoursText = "";
            String minutesText = "";

            if (hours > 0) {
                if (withColon) {
                    hoursText = context.getResources().getString(R.string.v5_n_hours, hours);
                } else {
                    hoursText = context.getResources().getQuantityString(R.plurals.v5_n_hours_spaced, hours, hours);
                }
            }

            // forAction keeps minutes only when there are no hours: 90 minutes gives the hours
            // text alone, 45 minutes the minutes text. Exactly 60 minutes has a minutes part of 0,
            // so only hours appear.
            if (!forAction || hoursText.isEmpty()) {
                if (minutes > 0) {
                    if (!hoursText.isEmpty()) {
                        // The separating space is added only when both parts are present.
                        hoursText += " ";
                    }

                    if (withColon) {
                        minutesText = context.getResources().getString(R.string.v5_n_minutes, minutes);
                    } else {
                        minutesText = context.getResources().getQuantityString(R.plurals.v5_n_minutes_spaced, minutes, minutes);
                    }
                }
            }

            text = hoursText + minutesText;
        } else if (duration >= DateUtils.SECOND_IN_MILLIS) {
            int seconds = (int)(duration / DateUtils.SECOND_IN_MILLIS);
            if (withColon) {
                text = context.getResources().getString(R.string.v5_n_seconds, seconds);
            } else {
                text = context.getResources().getQuantityString(R.plurals.v5_n_seconds_spaced, seconds, seconds);
            }
        } else if (!forDetail){
            if (withColon) {
                text = context.getResources().getString(R.string.v5_n_seconds, 1);
            } else {
                text = context.getResources().getQuantityString(R.plurals.v5_n_seconds_spaced, 1, 1);
            }
        }

        if (withColon) {
            // Applied after every branch, so all colon-style texts go through
            // TextUtil.replaceSpacesWithNbsp, the empty one included.
            text = TextUtil.replaceSpacesWithNbsp(text);
        }

        return text;
    }

    public static String formatShortDuration(Context context, long duration) {
        // Under a minute a fixed less-than text is used; otherwise withColon and forAction are
        // both true, so an hour or more shows hours only.
        if (duration < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.v5_less_than_n_minutes);
        }

        return formatDurationFull(context, duration, true, false, true);
    }

    public static String formatUpperBound(Context context, long duration, boolean withColon) {
        if (duration < DateUtils.MINUTE_IN_MILLIS) {
            // The prefix is added first so the replacement below covers the whole text.
            String lessThanOneMinuteText = "<";

            if (withColon) {
                lessThanOneMinuteText += context.getResources().getString(R.string.v5_n_minutes, 1);
            } else {
                lessThanOneMinuteText += context.getResources().getQuantityString(R.plurals.v5_n_minutes_spaced, 1, 1);
            }

            if (withColon) {
                lessThanOneMinuteText = TextUtil.replaceSpacesWithNbsp(lessThanOneMinuteText);
            }

            return lessThanOneMinuteText;

        }

        // forDetail is false here, but durations reaching this line are at least a minute, so it
        // does not change the result.
        return formatDuration(context, duration, withColon, false);
    }

}
