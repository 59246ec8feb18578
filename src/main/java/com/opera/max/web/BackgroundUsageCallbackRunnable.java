package com.opera.max.web;

public final class BackgroundUsageCallbackRunnable implements Runnable {
    public final BackgroundUsageMonitor monitor;
    public final UsageTracker.TrafficKey callback;

    public BackgroundUsageCallbackRunnable(BackgroundUsageMonitor monitor, UsageTracker.TrafficKey callback) {
        this.monitor = monitor;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BackgroundUsageMonitor.notifyCallback(monitor, callback);
    }
}
