package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.RoamingStateMonitor;

/**
 * Forwards every roaming change to SavingsMasterNotification.onRoamingChanged for the
 * notification given at construction.
 */
public final class SavingsRoamingListener implements RoamingStateMonitor.RoamingListener {
    public final SavingsMasterNotification notification;


    public SavingsRoamingListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onRoamingChanged() {
        SavingsMasterNotification.onRoamingChanged(notification);
    }
}
