package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.ScreenStateMonitor;

/**
 * On every screen state change, calls SavingsMasterNotification.onScreenStateChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class SavingsScreenStateListener implements ScreenStateMonitor.StateCallback {
    public final SavingsMasterNotification savingsNotification;

    public SavingsScreenStateListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onStateChanged() {
        SavingsMasterNotification.onScreenStateChanged(savingsNotification);
    }
}
