package com.opera.max.web;

import com.opera.max.util.TimeSpan;

import java.util.List;
import java.util.Map;

/**
 * A query over a time span whose results keep growing while traffic arrives. Once started, each
 * change tells its HandlerQueue; after one notice no other follows until the results are read
 * (reset), so a busy stream of traffic gives one notice per read. While inactive (a hidden view)
 * no notice goes out; the change is told when it becomes active again.
 */
public abstract class TimedTask {
    private static final long UPDATE_DELAY = 1000;

    public final TimeSpan timeSource;
    private TimeManager.TimeAlarm timer;
    private boolean enabled;
    private HandlerQueue queue;
    private TimedTaskRegistry registry;
    private boolean active = true;
    private boolean scheduled;
    private boolean notified;
    private boolean changed;
    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            HandlerQueue target;
            synchronized (TimedTask.this) {
                scheduled = false;
                target = queue;
                if (target == null || !active) return;
                notified = true;
                changed = false;
            }
            target.onExpired(TimedTask.this);
        }
    };

    protected TimedTask(TimeSpan span) {
        this.timeSource = span;
    }

    /** Takes the entries of each time (connection entries by timestamp); false when some were outside the span. */
    protected abstract boolean update(Map<Long, List<ConnectionEntry>> entries);

    /** A change of the network state at its timestamp. */
    protected void onEvent(NetworkState.NetworkSnapshot event) {
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** The stored results are in. */
    public boolean isScheduled() {
        return isEnabled();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean on) {
        active = on;
        if (on && changed) schedule(0);
        syncTimer();
    }

    /**
     * Told when the span ends or the clock moves past it (the owner then starts a new query);
     * only while the task is active. Null removes it.
     */
    public synchronized void setListener(TimeManager.TimeChangeListener listener) {
        if (timer != null) {
            timer.disarm();
            timer = null;
        }
        if (listener != null) {
            timer = new TimeManager.TimeAlarm(timeSource, listener);
            syncTimer();
        }
    }

    private void syncTimer() {
        if (timer == null) return;
        if (active) {
            timer.arm();
        } else {
            timer.disarm();
        }
    }

    /** Stops the task and its time listener. */
    public void release() {
        setListener(null);
        stop();
    }

    /** Takes no more traffic and tells no more. */
    public void stop() {
        TimedTaskRegistry owner;
        synchronized (this) {
            owner = registry;
        }
        if (owner != null) {
            owner.unregister(this);
        } else {
            setQueue(null);
        }
    }

    protected boolean isAllowed(long time) {
        return timeSource.contains(time);
    }

    /** The stored results are in: from now on the task takes live traffic. */
    protected synchronized void start() {
        enabled = true;
        markFinished();
    }

    /** Something new to read: notifies at once. */
    protected synchronized void markFinished() {
        schedule(0);
    }

    /** More of the same: notifies a little later. */
    protected synchronized void scheduleNext() {
        schedule(UPDATE_DELAY);
    }

    /** The results were read: the next change notifies again. */
    protected synchronized void reset() {
        notified = false;
        changed = false;
    }

    private void schedule(long delay) {
        changed = true;
        if (queue == null || scheduled || notified || !enabled || !active) return;
        scheduled = true;
        queue.getHandler().postDelayed(deliver, delay);
    }

    synchronized void setRegistry(TimedTaskRegistry registry) {
        this.registry = registry;
    }

    synchronized void setQueue(HandlerQueue queue) {
        if (this.queue != null && scheduled) {
            this.queue.getHandler().removeCallbacks(deliver);
            scheduled = false;
        }
        this.queue = queue;
    }
}
