/*
 * Creates one-shot timers that call a TimerCallback once a delay has passed on the
 * elapsed-realtime clock. UptimeTimer runs a ListenerTask that, whenever it runs early, compares
 * SystemClock.elapsedRealtime with the stored deadline and reschedules the remainder; a screen-on
 * broadcast also posts the task so the deadline is rechecked. WakeupTimer adds an AlarmManager
 * wakeup alarm at the same deadline. TimerHolder owns one timer: createTimer must come before
 * start, and release closes it and unregisters its receivers.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.opera.max.BoostApplication;

import com.opera.max.util.FeatureFlags;
import common.ReceiverHelper;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TimerFactory {

    public static Timer2 create(TimerType type) {
        if (type == TimerType.WAKEUP) {
            return new WakeupTimer();
        } else {
            return new UptimeTimer();
        }
    }

    public enum TimerType {
        UPTIME,
        WAKEUP
    }

    public interface Timer2 {
        void start(long delay, TimerCallback callback);

        void cancel();

        void close();
    }

    public interface TimerCallback {
        void onTimeout();
    }

    private static class UptimeTimer implements Timer2 {
        /**
         * Receivers copy it to a local first, so a cancel that clears the field after their check
         * cannot make them call post on null.
         */
        protected volatile ScheduledTask task;

        private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ScheduledTask current = task;
                if (current != null) {
                    current.post();
                }
            }
        };

        /**
         * Absolute elapsedRealtime in milliseconds at which the callback is due; 0 when no timer
         * runs.
         */
        protected long deadline;

        public UptimeTimer() {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            // Registered for the timer's whole life; close must be called to unregister it.
            ReceiverHelper.registerSystemReceiver(BoostApplication.getAppContext(), screenReceiver, intentFilter);
        }

        @Override
        public void start(long delay, TimerCallback callback) {
            // Starting again replaces any pending timeout, so one timer never has two callbacks
            // due.
            cancel();
            task = new ScheduledTask(callback);
            schedule(delay);
        }

        protected void schedule(long delay) {
            if (delay < 0) {
                delay = 0;
            }

            // Example: delay 5000 at elapsedRealtime 1000 sets deadline 6000; a negative delay is
            // treated as 0 and posts at once.
            deadline = SystemClock.elapsedRealtime() + delay;

            if (delay <= 0) {
                task.post();
            } else {
                task.schedule(delay);
            }
        }

        @Override
        public void cancel() {
            if (task != null) {
                task.cancel();
                task = null;
                deadline = 0;
            }
        }

        @Override
        public void close() {
            cancel();
            BoostApplication.getAppContext().unregisterReceiver(screenReceiver);
        }

        protected class ScheduledTask extends ListenerTask {
            public ScheduledTask(TimerCallback callback) {
                super(callback);
            }

            @Override
            protected void runTask() {
                // A run posted before cancel still arrives; task is null then and the run does
                // nothing.
                if (task == null) {
                    return;
                }

                long now = SystemClock.elapsedRealtime();
                // An early run, such as one posted by the screen-on or alarm receiver, reschedules
                // only the remaining time.
                if (now < deadline) {
                    schedule(deadline - now);
                } else {
                    // Cancel the timer before timeout notifications,
                    // so the callback's post-timeout actions are able
                    // to start a timer without it being canceled too.
                    cancel();
                    TimerCallback callback = (TimerCallback) getListener();
                    callback.onTimeout();
                }
            }
        }
    }

    private static class WakeupTimer extends UptimeTimer {
        private static final AtomicLong nextId = new AtomicLong(0);

        private final AlarmManager alarmManager;

        private final PendingIntent alarmIntent;

        private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ScheduledTask current = task;
                if (current != null) {
                    current.post();
                }
            }
        };

        public WakeupTimer() {
            Context context = BoostApplication.getAppContext();
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A counter makes each instance's action unique, so the PendingIntents are distinct
            // and one timer's cancel leaves the other timers' alarms alone.
            String alarmAction = context.getPackageName() + ".util.alarm." + nextId.getAndIncrement();
            alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(alarmAction).setPackage(context.getPackageName()),
                    ReceiverHelper.pendingIntentFlags);
            // Clears any alarm still set with an equal intent before this timer uses it.
            alarmManager.cancel(alarmIntent);
            IntentFilter intentFilter = new IntentFilter(alarmAction);
            ReceiverHelper.registerAppReceiver(context, alarmReceiver, intentFilter, false);
        }

        @Override
        protected void schedule(long delay) {
            // super.schedule sets deadline first, on the same elapsedRealtime clock that
            // ELAPSED_REALTIME_WAKEUP alarms use.
            super.schedule(delay);
            // Each schedule replaces the previous alarm instead of adding another.
            alarmManager.cancel(alarmIntent);
            // useIdleAlarm takes precedence over useExactIdleAlarm; with neither, a plain exact
            // alarm is set.
            if (FeatureFlags.useIdleAlarm) {
                AlarmHelper.setAllowWhileIdleAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        deadline, alarmIntent);
            } else if (FeatureFlags.useExactIdleAlarm) {
                ExactAlarmHelper.setExactAllowWhileIdleAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        deadline, alarmIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        deadline, alarmIntent);
            }
        }

        @Override
        public void cancel() {
            // The alarm is cleared only while a task is pending; super.cancel then drops the task.
            if (task != null) {
                alarmManager.cancel(alarmIntent);
            }

            super.cancel();
        }

        @Override
        public void close() {
            super.close();
            // super.close unregisters the screen receiver; this adds the alarm receiver.
            BoostApplication.getAppContext().unregisterReceiver(alarmReceiver);
        }
    }

    public static class TimerHolder {
        private final TimerType type;
        private Timer2 timer;

        public TimerHolder(TimerType type) {
            this.type = type;
        }

        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
        }

        /**
         * True only between createTimer and release; it does not tell whether a timeout is
         * pending.
         */
        public boolean isActive() {
            return timer != null;
        }

        public void start(long delay, TimerCallback callback) {
            // Before createTimer, or after release, start and cancel do nothing.
            if (timer != null) {
                timer.start(delay, callback);
            }
        }

        public void createTimer() {
            if (timer == null) {
                timer = TimerFactory.create(type);
            }
        }

        public void release() {
            if (timer != null) {
                timer.close();
                timer = null;
            }
        }
    }
}
