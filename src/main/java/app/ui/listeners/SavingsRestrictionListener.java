package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.DataRestrictionMonitor;

/**
 * On every restriction state change, calls SavingsMasterNotification.refreshOnTimeChange for the
 * held notification, keeping it reachable while registered.
 */
public final class SavingsRestrictionListener implements DataRestrictionMonitor.StateListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsRestrictionListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onStateChanged() {
        SavingsMasterNotification.refreshOnTimeChange(savingsNotification);
    }
}
