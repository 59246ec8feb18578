package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.BatteryOptimizationManager;

/**
 * On battery whitelist changes, calls SavingsMasterNotification.onBatteryOptimizationChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class SavingsBatteryListener implements BatteryOptimizationManager.WhitelistListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsBatteryListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onChanged() {
        SavingsMasterNotification.onBatteryOptimizationChanged(savingsNotification);
    }
}
