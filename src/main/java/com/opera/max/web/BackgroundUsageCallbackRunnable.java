/*
 * Runnable that calls BackgroundUsageMonitor.notifyCallback with its stored monitor and traffic
 * key, so the call can be deferred to whatever thread runs it.
 */
package com.opera.max.web;

public final class BackgroundUsageCallbackRunnable implements Runnable {
    public final BackgroundUsageMonitor monitor;
    public final WebUsage.TrafficKey callback;

    public BackgroundUsageCallbackRunnable(BackgroundUsageMonitor monitor, WebUsage.TrafficKey callback) {
        this.monitor = monitor;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BackgroundUsageMonitor.notifyCallback(monitor, callback);
    }
}
