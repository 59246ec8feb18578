/*
 * Spreads two kinds of system change to listeners on the main thread. Clock jumps come through
 * DateTimeReceiver, and 12/24-hour format changes come through a ContentObserver on the system
 * setting. notifyListeners posts each change to the main handler, where a copy of the listener
 * list is called with a bit mask. TimeChangeListener and TimeListener narrow that mask through
 * default methods. TimeAlarm builds on TimeChangeListener to call back once a TimeSpan has ended,
 * checking again whenever the clock jumps.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.opera.max.BoostApplication;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the wall clock jumps (time, date or time zone set: CHANGE_TIME) and when
 * the 12/24-hour format changes (CHANGE_FORMAT). Listeners are called on the main thread.
 */
public class TimeManager {
    /**
     * Bit flags, so a mask can hold both, though each notice sent here carries one.
     */
    public static final int CHANGE_TIME = 1;
    public static final int CHANGE_FORMAT = 2;

    private static TimeManager instance;

    public interface Listener {
        void onTimeChanged(int changes);
    }

    /** Hears only of clock jumps. */
    public interface TimeChangeListener extends Listener {
        void onTimeChanged();

        @Override
        default void onTimeChanged(int changes) {
            // Only the CHANGE_TIME bit passes, so a format-only change never reaches
            // onTimeChanged().
            if ((changes & CHANGE_TIME) != 0) onTimeChanged();
        }
    }

    /** Hears of every change as an event. */
    public interface TimeListener extends Listener {
        @Override
        default void onTimeChanged(int changes) {
            // The whole mask is passed on unchanged as the event.
            onTimeEvent(changes);
        }

        default void onTimeEvent(int event) {
        }
    }

    public abstract static class TimeEventAdapter implements TimeListener {
    }

    /** Declared in the manifest for the time, date and time zone broadcasts. */
    public static class DateTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast counts as a clock jump; the intent's action is not checked.
            getInstance().notifyListeners(CHANGE_TIME);
        }
    }

    /**
     * Calls the listener once the window has ended, checking again after each clock jump. Armed
     * only between arm and disarm.
     */
    public static class TimeAlarm implements TimeChangeListener {
        private final TimeSpan window;
        private final TimeChangeListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable fire = new Runnable() {
            @Override
            public void run() {
                check();
            }
        };
        private boolean armed;

        public TimeAlarm(TimeSpan window, TimeChangeListener listener) {
            this.window = window;
            this.listener = listener;
        }

        public synchronized void arm() {
            if (armed) return;
            armed = true;
            getInstance().addListener(this);
            schedule();
        }

        public synchronized void disarm() {
            if (!armed) return;
            armed = false;
            handler.removeCallbacks(fire);
            getInstance().removeListener(this);
        }

        /**
         * Turns the wall-clock time left in the window into an uptime deadline. For example, a
         * window ending 5000 ms from now fires at uptime + 5001, and the extra millisecond lets
         * check see now past the end. An ended window gives a delay of 0. Uptime does not follow
         * clock jumps, which is why onTimeChanged checks again.
         */
        private void schedule() {
            handler.removeCallbacks(fire);
            long delay = Math.max(window.getEnd() - TimeSpan.now(), 0);
            handler.postAtTime(fire, SystemClock.uptimeMillis() + delay + 1);
        }

        private void check() {
            synchronized (this) {
                // Firing early, or after the clock was set back, reschedules. A disarmed alarm
                // just returns.
                if (!armed || TimeSpan.now() < window.getEnd()) {
                    if (armed) schedule();
                    return;
                }
                // Disarms before calling back, so the listener fires once. The lock is reentrant,
                // so the nested disarm does not block. The listener then runs outside the lock.
                disarm();
            }
            listener.onTimeChanged();
        }

        /** The clock jumped: the window may have ended, or ends at another moment now. */
        @Override
        public void onTimeChanged() {
            synchronized (this) {
                // Only a quick exit; check repeats the armed test under the lock.
                if (!armed) return;
            }
            check();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();

    private TimeManager(Context context) {
        // The observer runs on the main handler and watches only this setting's URI, not its
        // descendants.
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24),
                false, new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notifyListeners(CHANGE_FORMAT);
                    }
                });
    }

    public static synchronized TimeManager getInstance() {
        if (instance == null) instance = new TimeManager(BoostApplication.getAppContext());
        return instance;
    }

    /**
     * The context is ignored; the instance is always built from the application context.
     */
    public static TimeManager getInstance(Context context) {
        return getInstance();
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final int changes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Listener> copy;
                // Calling a copy lets a listener remove itself during the call, as TimeAlarm does
                // when it disarms.
                synchronized (TimeManager.this) {
                    copy = new ArrayList<>(listeners);
                }
                for (Listener listener : copy) listener.onTimeChanged(changes);
            }
        });
    }
}
