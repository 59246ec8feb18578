/*
 * Runnable that, when run, passes its stored BackgroundUsageMonitor to the static
 * BackgroundUsageMonitor.runPendingUpdate, so the update can go wherever a Runnable fits.
 */
package com.opera.max.web;

public final class BackgroundUsageTask implements Runnable {

    /* Member fields. (Final) */

    public final BackgroundUsageMonitor monitor;

    /* Constructor. */

    public BackgroundUsageTask(BackgroundUsageMonitor param) {
        monitor = param;
    }

    /* Final methods. */

    @Override
    public final void run() {
        BackgroundUsageMonitor.runPendingUpdate(monitor);
    }
}
