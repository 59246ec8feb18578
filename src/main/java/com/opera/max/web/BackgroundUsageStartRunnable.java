/*
 * Runnable that calls BackgroundUsageMonitor.startMonitor on its stored monitor, so starting can
 * be deferred to another thread.
 */
package com.opera.max.web;

public final class BackgroundUsageStartRunnable implements Runnable {
    public final BackgroundUsageMonitor monitor;

    public BackgroundUsageStartRunnable(BackgroundUsageMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        BackgroundUsageMonitor.startMonitor(monitor);
    }
}
