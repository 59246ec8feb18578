/*
 * Bridges NotificationHelper.Callback to BackgroundUsageMonitor: each onCallback passes the stored
 * monitor to the static BackgroundUsageMonitor.onNotificationAction handler.
 */
package com.opera.max.web;

public final class NotificationActionHandler implements NotificationHelper.Callback {

    /* Member fields. (Final) */

    public final BackgroundUsageMonitor monitor;

    /* Constructor. */

    public NotificationActionHandler(BackgroundUsageMonitor param) {
        monitor = param;
    }

    /* Final methods. */

    @Override
    public final void onCallback() {
        BackgroundUsageMonitor.onNotificationAction(monitor);
    }
}
