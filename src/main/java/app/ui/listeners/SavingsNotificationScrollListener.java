/*
 * Each onScroll callback calls SavingsMasterNotification.refreshOnConnectivityChange for the
 * notification given at construction; the event has no arguments, so nothing else is passed.
 */
package app.ui.listeners;

import app.events.ScrollListener;
import com.opera.max.ui.dashboard.SavingsMasterNotification;

public final class SavingsNotificationScrollListener implements ScrollListener {
    public final SavingsMasterNotification notification;


    public SavingsNotificationScrollListener(SavingsMasterNotification notification) {
        this.notification = notification;
    }

    @Override
    public final void onScroll() {
        SavingsMasterNotification.refreshOnConnectivityChange(notification);
    }
}
