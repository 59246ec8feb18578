package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.RoamingStateMonitor;

/**
 * Roaming changes from RoamingStateMonitor call SavingsMasterNotification.refreshOnNightLockChange
 * for the held notification; the callback has no arguments, so no roaming state is forwarded.
 */
public final class SavingsNotificationRoamingListener implements RoamingStateMonitor.RoamingListener {
    public final SavingsMasterNotification notification;


    public SavingsNotificationRoamingListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onRoamingChanged() {
        SavingsMasterNotification.refreshOnNightLockChange(notification);
    }
}
