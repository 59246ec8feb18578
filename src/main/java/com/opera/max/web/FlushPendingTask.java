package com.opera.max.web;

/**
 * Runnable that hands the usage queued on the captured OverlayAppTracker to its trackers.
 */
public final class FlushPendingTask implements Runnable {
    public final OverlayAppTracker tracker;

    public FlushPendingTask(OverlayAppTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        OverlayAppTracker.flushNotifications(tracker);
    }
}
