/*
 * Represents a time range in epoch milliseconds as start, duration and a derived exclusive end,
 * with local-calendar helpers for days, weeks and months. The static helpers build spans such as
 * today() and thisMonth() in the default Calendar's time zone and locale, and contains() treats
 * every span as half-open. Spans travel between components as two long extras written by putInto
 * and read back by fromIntent.
 */
package com.opera.max.util;

import android.content.Intent;
import android.text.format.DateUtils;

import com.opera.max.ui.dashboard.SettingsFacade;

import java.util.Calendar;

public class TimeSpan {

    /**
     * Extra keys shared by putInto and fromIntent; both must be present for fromIntent to build a
     * span.
     */
    private static final String TIME_SPAN_START_TAG = "com.opera.max.util.TimeSpan.start";
    private static final String TIME_SPAN_DURATION_TAG = "com.opera.max.util.TimeSpan.duration";

    private long start;
    private long duration;
    private long end;

    public TimeSpan(long start, long duration) {
        // Both values must be non-negative; end is their sum, and clamped adjusts out-of-range
        // values before calling here so that sum stays at or below Long.MAX_VALUE.
        Preconditions.check(start >= 0 && duration >= 0);
        this.start = start;
        this.duration = duration;
        this.end = start + duration;
    }

    public static boolean isToday(long timestamp) {
        return today().contains(timestamp);
    }

    public static boolean isYesterday(long timestamp) {
        long startOfToday = TimeSpan.startOfToday();
        // Going back one calendar day instead of 24 hours keeps the bound at midnight across
        // daylight-saving changes.
        long startOfYesterday = TimeSpan.addDays(startOfToday, -1);
        return (startOfYesterday <= timestamp && timestamp < startOfToday);
    }

    public static boolean isInThisMonth(long timestamp) {
        return thisMonth().contains(timestamp);
    }

    public static long addDays(long timestamp, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

    public static long shift(long timestamp, int days) {
        return addDays(timestamp, days);
    }

    /** Whether there is a span, and it lasts. */
    public static boolean hasData(TimeSpan span) {
        return span != null && span.getDuration() > 0;
    }

    public static long addWeeks(long timestamp, int weeks) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        return calendar.getTimeInMillis();
    }

    public static long addMonths(long timestamp, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    public static long daysBetween(long timestamp1, long timestamp2) {
        // Integer division truncates toward zero: 36 hours apart gives 1, and a second timestamp
        // earlier than the first gives a negative count.
        return (timestamp2 - timestamp1) / DateUtils.DAY_IN_MILLIS;
    }

    public static TimeSpan fromIntent(Intent intent, TimeSpan defaultTimeSpan) {
        if (intent != null && intent.hasExtra(TIME_SPAN_START_TAG) && intent.hasExtra(TIME_SPAN_DURATION_TAG)) {
            // The zero defaults are never used, since both extras were checked above.
            return new TimeSpan(intent.getLongExtra(TIME_SPAN_START_TAG, 0),
                    intent.getLongExtra(TIME_SPAN_DURATION_TAG, 0));
        } else {
            return defaultTimeSpan;
        }
    }

    public static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static long startOfDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long endOfDay(long timestamp) {
        return addDays(startOfDay(timestamp), 1) - 1;
    }

    public static long startOfThisMonth() {
        Calendar startOfToday = startOfDayCalendar();
        startOfToday.set(Calendar.DAY_OF_MONTH, 1);
        return startOfToday.getTimeInMillis();
    }

    public static long startOfMonth(long timestamp) {
        long startOfDay = startOfDay(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long startOfToday() {
        return startOfDayCalendar().getTimeInMillis();
    }

    public static long startOfWeek(long timestamp) {
        long startOfDay = startOfDay(timestamp);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay);

        // The first day of the week follows the default locale, e.g. Sunday or Monday; the loop
        // steps back at most six days.
        int firstDayOfWeek = calendar.getFirstDayOfWeek();

        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }

        return calendar.getTimeInMillis();
    }

    public static TimeSpan thisMonth() {
        Calendar thisMonth = startOfDayCalendar();
        thisMonth.set(Calendar.DAY_OF_MONTH, 1);
        long start = thisMonth.getTimeInMillis();
        // Adding one calendar month to the first day gives the next month's first midnight, so the
        // duration follows the month's length, e.g. 30 or 31 days.
        long end = addMonths(thisMonth.getTimeInMillis(), 1);
        return new TimeSpan(start, end - start);
    }

    public static TimeSpan today() {
        long start = TimeSpan.startOfToday();
        // Using the calendar day instead of a fixed 24 hours makes the span 23 or 25 hours on a
        // daylight-saving change day.
        long end = TimeSpan.addDays(start, 1);
        return new TimeSpan(start, end - start);
    }

    public static Calendar startOfDayCalendar() {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay;
    }

    public static TimeSpan unbounded() {
        // The end lands exactly on Long.MAX_VALUE, which formatRange shows as all time.
        return new TimeSpan(0, Long.MAX_VALUE);
    }

    public static TimeSpan clamped(long start, long duration) {
        if (start < 0) {
            start = 0;
        }

        // The second test is written as a subtraction so checking it cannot overflow. Example:
        // start 100 with duration Long.MAX_VALUE gives duration Long.MAX_VALUE - 100 and end
        // Long.MAX_VALUE.
        if (duration < 0 || duration > Long.MAX_VALUE - start) {
            duration = (Long.MAX_VALUE - start);
        }

        return new TimeSpan(start, duration);
    }

    public boolean matches(TimeSpan other) {
        // Equal start and end imply equal duration, so this compares the whole span.
        return other != null && (this.start == other.start && this.end == other.end);
    }

    public Intent putInto(Intent intent) {
        if (intent != null) {
            intent.putExtra(TIME_SPAN_START_TAG, start);
            intent.putExtra(TIME_SPAN_DURATION_TAG, duration);
        }
        return intent;
    }

    public long getDuration() {
        return duration;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public boolean contains(long timestamp) {
        return timestamp >= start && timestamp < end;
    }

    public boolean containsNow() {
        return contains(now());
    }

    public boolean startsInFuture() {
        return start > now();
    }

    public TimeSpan trimFrom(long timestamp) {
        if (timestamp > start) {
            // Example: start 100, duration 50 trimmed from 120 becomes start 120, duration 30;
            // from 200 it becomes start 200, duration 0, as the duration never goes negative.
            return new TimeSpan(timestamp, Math.max(duration - (timestamp - start), 0));
        } else {
            // A timestamp at or before start returns an equal new span, never this instance.
            return new TimeSpan(start, duration);
        }
    }

    public TimeSpan trimToSettings() {
        // Cuts the span so it begins no earlier than the first install, when stats start.
        long clearStatsCounter = SettingsFacade.getSettings().getFirstInstall();

        return trimFrom(clearStatsCounter);
    }
}
