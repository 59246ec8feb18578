package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.ThirdPartyVpnManager;

/**
 * On every third-party VPN change, calls SavingsMasterNotification.refreshOnSettingsChange for the
 * held notification, keeping it reachable while registered.
 */
public final class SavingsThirdPartyVpnListener implements ThirdPartyVpnManager.ThirdPartyVpnListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsThirdPartyVpnListener(SavingsMasterNotification savingsNotification) {
        this.savingsNotification = savingsNotification;
    }

    @Override
    public void onThirdPartyVpnChanged() {
        SavingsMasterNotification.refreshOnSettingsChange(savingsNotification);
    }
}
