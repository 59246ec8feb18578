package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.ThirdPartyVpnManager;

/**
 * On every third-party VPN change, calls SavingsMasterNotification.onThirdPartyVpnChanged for the
 * held notification, keeping it reachable while registered.
 */
public final class ThirdPartyVpnListener implements ThirdPartyVpnManager.ThirdPartyVpnListener {
    public final SavingsMasterNotification savingsNotification;

    public ThirdPartyVpnListener(SavingsMasterNotification savingsNotification) {
        this.savingsNotification = savingsNotification;
    }

    @Override
    public void onChanged() {
        SavingsMasterNotification.onThirdPartyVpnChanged(savingsNotification);
    }
}
