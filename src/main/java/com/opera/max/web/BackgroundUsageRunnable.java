/*
 * Runnable that calls BackgroundUsageMonitor.checkUsage on its stored monitor, so the usage check
 * can be deferred.
 */
package com.opera.max.web;

public final class BackgroundUsageRunnable implements Runnable {
    public final BackgroundUsageMonitor monitor;

    public BackgroundUsageRunnable(BackgroundUsageMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        BackgroundUsageMonitor.checkUsage(monitor);
    }
}
