package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.TimeManager;

/**
 * On every time change, calls SavingsMasterNotification.onTimeChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class SavingsTimeoutListener implements TimeManager.TimeChangeListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsTimeoutListener(SavingsMasterNotification notification) {
        savingsNotification = notification;
    }

    @Override
    public void onTimeChanged() {
        SavingsMasterNotification.onTimeChanged(savingsNotification);
    }
}
