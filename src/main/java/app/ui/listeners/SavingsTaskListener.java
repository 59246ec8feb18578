package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.util.TimerFactory;

/**
 * On each timer timeout, calls SavingsMasterNotification.onUptimeTimer for the held
 * notification, keeping it reachable while registered.
 */
public final class SavingsTaskListener implements TimerFactory.TimerCallback {
    public final SavingsMasterNotification savingsNotification;

    public SavingsTaskListener(SavingsMasterNotification savingsNotification) {
        this.savingsNotification = savingsNotification;
    }

    @Override
    public void onTimeout() {
        SavingsMasterNotification.onUptimeTimer(savingsNotification);
    }
}
