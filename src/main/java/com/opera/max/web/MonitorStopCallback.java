/*
 * Adapts ScrollListener to BackgroundUsageMonitor: each onScroll passes the stored monitor to the
 * static BackgroundUsageMonitor.onScrollEvent handler.
 */
package com.opera.max.web;

import callbacks.ScrollListener;

public final class MonitorStopCallback implements ScrollListener {

    /* Member fields. (Final) */

    public final BackgroundUsageMonitor monitor;

    /* Constructor. */

    public MonitorStopCallback(BackgroundUsageMonitor param) {
        monitor = param;
    }

    /* Final methods. */

    @Override
    public final void onScroll() {
        BackgroundUsageMonitor.onScrollEvent(monitor);
    }
}
