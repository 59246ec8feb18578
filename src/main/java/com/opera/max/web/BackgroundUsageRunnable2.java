/*
 * Runnable that, when run, calls BackgroundUsageMonitor.refresh with the monitor given to its
 * constructor.
 */
package com.opera.max.web;

public final class BackgroundUsageRunnable2
        implements Runnable {
    public final BackgroundUsageMonitor monitor;

    public BackgroundUsageRunnable2(BackgroundUsageMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        BackgroundUsageMonitor.refresh(monitor);
    }
}
