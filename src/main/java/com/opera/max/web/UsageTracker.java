/*
 * Keeps one monthly totals tracker open only while at least one listener is registered. The first
 * addListener opens it, and removing the last listener releases it and drops the snapshot. Each
 * notification from that tracker arrives through the notifier on the main looper. It takes a fresh
 * snapshot, compares it with the stored one and tells every listener whether it differed. When the
 * tracker's timer fires, the tracker is closed and reopened, so the time span and carrier filter
 * are read again.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.Looper;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the data saved this month (a WebUsage.TotalsTracker over the timeline's carriers) while
 * anyone listens, and tells the listeners when its totals move. A new tracker is built when the
 * month ends.
 */
public class UsageTracker {

    public interface UsageListener {
        /** changed is true when the snapshot differs from the one before. */
        void onUsageChanged(boolean changed);
    }

    private static UsageTracker instance;

    private final List<UsageListener> listeners = new ArrayList<>();
    private final WebUsage.Notifier notifier = new WebUsage.Notifier(new Handler(Looper.getMainLooper())) {
        @Override
        public void fire(WebUsage.TrackerBase tracker) {
            // Notifications from a tracker that has already been released are ignored, so a late
            // callback cannot overwrite the current snapshot.
            if (tracker == UsageTracker.this.tracker) {
                update();
            }
        }
    };
    private final TimeManager.TimeChangeListener periodListener = new TimeManager.TimeChangeListener() {
        @Override
        public void onTimeChanged() {
            // A null tracker means nobody listens, so a timer tick must not reopen it.
            if (tracker != null) {
                close();
                open();
            }
        }
    };
    private WebUsage.TotalsTracker tracker;
    private WebUsage.TotalsTracker.Snapshot snapshot;

    public static synchronized UsageTracker getInstance() {
        if (instance == null) {
            instance = new UsageTracker();
        }
        return instance;
    }

    /** The saved totals of this month, or null while nobody listens or before they have loaded. */
    public synchronized WebUsage.TotalsTracker.Snapshot getSnapshot() {
        return snapshot;
    }

    public void addListener(UsageListener listener) {
        // A listener added twice is kept once, so one removeListener call takes it out completely.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (tracker == null) {
                open();
            }
        }
    }

    public void removeListener(UsageListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            close();
        }
    }

    private void open() {
        WebUsage.UsageFilter filter = WebUsage.UsageFilter.forCarriers(UiUtils.getTimelineMode().getCarriers());
        tracker = WebUsageManager.getInstance(BoostApplication.getAppContext()).loadUsageDetail(TimeSpan.thisMonth(), filter, notifier);
        tracker.setTimer(periodListener);
        tracker.setActive(true);
        // If the data is not loaded yet, the first update comes later through the notifier, and
        // the snapshot stays null until then.
        if (tracker.isLoaded()) {
            update();
        }
    }

    private void close() {
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
        // The snapshot is read by the synchronized getSnapshot, so it is written under the same
        // lock.
        synchronized (this) {
            snapshot = null;
        }
    }

    private void update() {
        WebUsage.TotalsTracker.Snapshot next = tracker.snapshot();
        boolean changed;
        synchronized (this) {
            // The first snapshot after an open always reports changed, because close set the
            // stored one to null.
            changed = snapshot == null || !snapshot.equalsSnapshot(next);
            snapshot = next;
        }
        notifyListeners(changed);
    }

    private void notifyListeners(boolean changed) {
        // Iterating over a copy lets a listener remove itself inside onUsageChanged without
        // breaking the loop.
        for (UsageListener listener : new ArrayList<>(listeners)) {
            listener.onUsageChanged(changed);
        }
    }
}
