/*
 * Runnable that passes its monitor and stored flags to BackgroundUsageMonitor.checkDelayed when
 * run, which lets a delayed check carry its flags.
 */
package com.opera.max.web;

public final class BackgroundUsageDelayRunnable implements Runnable {
    public final BackgroundUsageMonitor monitor;
    public final int flags;

    public BackgroundUsageDelayRunnable(BackgroundUsageMonitor monitor, int flags) {
        this.monitor = monitor;
        this.flags = flags;
    }

    @Override
    public final void run() {
        BackgroundUsageMonitor.checkDelayed(monitor, flags);
    }
}
