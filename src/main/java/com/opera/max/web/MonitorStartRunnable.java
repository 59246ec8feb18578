/*
 * Runnable that calls start() on its ServiceStateMonitor, so starting can be posted to a handler's
 * thread.
 */
package com.opera.max.web;

import com.opera.max.util.ServiceStateMonitor;

public final class MonitorStartRunnable implements Runnable {
    public final ServiceStateMonitor monitor;

    public MonitorStartRunnable(ServiceStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        monitor.start();
    }
}
