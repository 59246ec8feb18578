package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.DataRestrictionMonitor;

/**
 * On every restriction state change, calls SavingsMasterNotification.onBackgroundDataChanged for the
 * held notification, keeping it reachable while registered.
 */
public final class SavingsBackgroundDataListener implements DataRestrictionMonitor.StateListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsBackgroundDataListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onStateChanged() {
        SavingsMasterNotification.onBackgroundDataChanged(savingsNotification);
    }
}
