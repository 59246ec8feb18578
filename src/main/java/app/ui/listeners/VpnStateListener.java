package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.VpnStateManager;

/**
 * On every VPN status change, calls SavingsMasterNotification.onVpnStatusChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class VpnStateListener implements VpnStateManager.VpnStatusListener {
    public final SavingsMasterNotification savingsNotification;

    public VpnStateListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onStatusChanged() {
        SavingsMasterNotification.onVpnStatusChanged(savingsNotification);
    }
}
