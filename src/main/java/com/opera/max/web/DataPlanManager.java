/*
 * Keeps the billing day and plan size in SharedPreferences and tracks when the current day,
 * billing cycle and calendar month end. scheduleReset computes those end times and posts
 * resetRunnable on the handler just after the day ends. checkResets then compares each end with
 * the clock, notifies observers with a WebEvent of type 2 carrying the bits that passed, and
 * reschedules only those spans. A TimeManager time change drops the pending callback and
 * recomputes all three. Changing the billing day or plan size with store set persists the value
 * and notifies with type 0 or 1.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;

import java.util.Calendar;
import java.util.Observable;

public class DataPlanManager {
    private static DataPlanManager instance;

    private static class PlanChangeNotifier extends Observable {
        public void notifyChange(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }

    private PlanChangeNotifier observer = new PlanChangeNotifier();
    private SharedPreferences prefs;
    private Context context;
    private Handler handler = new Handler();
    private Runnable resetRunnable;

    /**
     * 0 means unset; getBillingDay then uses day 1.
     */
    private byte billingDay = 0; // 0 - unspecified
    private long dataPlanSize = 0; // 0 - unspecified

    private long dayEnd;
    private long billingEnd;
    private long monthEnd;

    private DataPlanManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("com.opera.boost.dataplan", Context.MODE_PRIVATE);

        int day = prefs.getInt("billing_day", 0);
        // store is false here, so loading only sets the fields, without writing back or notifying.
        // billingEnd is first set by scheduleReset below.
        setBillingDay(day, false);

        long dataPlanSize = prefs.getLong("data_plan_size", 0);
        setDataPlanSize(dataPlanSize, false);

        resetRunnable = new Runnable() {
            @Override
            public void run() {
                checkResets();
            }
        };
        // Passing bits 1, 2 and 4 computes all three end times at construction.
        scheduleReset(1 | 2 | 4);

        TimeManager.getInstance().addListener(new TimeManager.TimeEventAdapter() {
            @Override
            public void onTimeChanged(int changeFlags) {
                DataPlanManager.this.onTimeChanged();
            }
        });
    }

    private byte getBillingDay() {
        return billingDay == 0 ? 1 : billingDay;
    }

    public synchronized static DataPlanManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataPlanManager(context);
        }
        return instance;
    }

    private synchronized void onTimeChanged() {
        // Removing the pending callback first leaves only one scheduled check after rescheduling.
        handler.removeCallbacks(resetRunnable);
        scheduleReset(1 | 2 | 4);
    }

    private synchronized void checkResets() {
        long now = TimeSpan.now();
        int resetSpans = 0;

        if (now >= dayEnd)
            resetSpans |= 1;

        if (now >= billingEnd)
            resetSpans |= 2;

        if (now >= monthEnd)
            resetSpans |= 4;

        // Observers hear only when at least one span has passed. scheduleReset still runs with the
        // passed bits, so the next check is posted either way.
        if (resetSpans != 0)
            observer.notifyChange(new WebEvent(2, resetSpans));

        scheduleReset(resetSpans);
    }

    // resetSpans bits: 1 - day, 2 - billing cycle, 4 - month
    private void scheduleReset(int resetSpans) {
        long now = TimeSpan.now();
        Calendar calendarDayStart = TimeSpan.startOfDayCalendar();

        if ((resetSpans & 1) != 0)
            dayEnd = calendarDayStart.getTimeInMillis() + 86400000L;

        if ((resetSpans & 4) != 0) {
            int maxDays = calendarDayStart.getActualMaximum(Calendar.DAY_OF_MONTH);
            int daysLeft = maxDays - calendarDayStart.get(Calendar.DAY_OF_MONTH) + 1;
            // daysLeft counts from today through the end of the month. For example, day 30 of a
            // 31-day month gives 2, so monthEnd is two 24-hour steps after the start of today.
            monthEnd = calendarDayStart.getTimeInMillis() + daysLeft * 86400000L;
        }

        // computeNextCycle moves calendarDayStart in place, so it runs after the month step, which
        // still needs today's date.
        if ((resetSpans & 2) != 0)
            billingEnd = computeNextCycle(calendarDayStart);

        // The check is posted 1 ms after dayEnd, and the billing and month ends are tested at
        // those daily runs. Math.max keeps the delay at least 1 ms when dayEnd has already passed.
        long delay = Math.max(0, dayEnd - now) + 1;
        handler.postDelayed(resetRunnable, delay);
    }

    private boolean setBillingDay(int day, boolean store) {
        Preconditions.check(day >= 0 && day <= 31);

        if (day < 0 || day > 31)
            return false;

        // An equal day returns true without writing or notifying.
        if (day != this.billingDay) {
            if (store) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("billing_day", day);
                edit.apply();
            }

            this.billingDay = (byte) day;

            if (store) {
                // The cached billingEnd is recomputed at once, so checkResets uses the new day.
                billingEnd = getNextCycleStart();
                observer.notifyChange(new WebEvent(0, 0));
            }
        }

        return true;
    }

    private boolean setDataPlanSize(long dataPlanSize, boolean store) {
        Preconditions.check(dataPlanSize >= 0);

        if (dataPlanSize < 0)
            return false;

        if (dataPlanSize != this.dataPlanSize) {
            if (store) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("data_plan_size", dataPlanSize);
                edit.apply();
            }

            this.dataPlanSize = dataPlanSize;

            if (store) {
                observer.notifyChange(new WebEvent(1, 0));
            }
        }

        return true;
    }

    public synchronized long getPreviousCycleStart() {
        Calendar calendar = TimeSpan.startOfDayCalendar();

        // Before the billing day, the cycle began in the previous month. For example, day 10 with
        // billing day 15 goes back to the 15th of last month.
        if (calendar.get(Calendar.DAY_OF_MONTH) < getBillingDay())
            calendar.add(Calendar.MONTH, -1);

        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Clamping to the month length maps a late billing day to the last day of the month. For
        // example, billing day 31 in a 30-day month gives day 30.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(getBillingDay(), maxDays));

        return calendar.getTimeInMillis();
    }

    public synchronized long getNextCycleStart() {
        return computeNextCycle(TimeSpan.startOfDayCalendar());
    }

    public long computeNextCycle(Calendar calendar) {
        // On or after the billing day, the next cycle starts next month. For example, day 20 with
        // billing day 15 gives the 15th of next month. The passed calendar is changed in place.
        if (calendar.get(Calendar.DAY_OF_MONTH) >= getBillingDay())
            calendar.add(Calendar.MONTH, 1);

        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(getBillingDay(), maxDays));

        return calendar.getTimeInMillis();
    }
}
