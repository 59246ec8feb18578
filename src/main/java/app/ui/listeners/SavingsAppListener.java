package app.ui.listeners;

import app.events.StateListener;
import com.opera.max.ui.dashboard.SavingsMasterNotification;

/**
 * Each change of the apps calls onAppsChanged on the notification given at construction.
 */
public final class SavingsAppListener implements StateListener {
    public final SavingsMasterNotification notification;

    public SavingsAppListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onStateChanged() {
        SavingsMasterNotification.onAppsChanged(notification);
    }
}
