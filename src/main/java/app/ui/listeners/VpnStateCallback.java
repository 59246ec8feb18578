package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.VpnStateManager;

/**
 * On every VPN mode change, calls SavingsMasterNotification.onVpnModeChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class VpnStateCallback implements VpnStateManager.VpnModeListener {
    public final SavingsMasterNotification savingsNotification;

    public VpnStateCallback(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onModeChanged() {
        SavingsMasterNotification.onVpnModeChanged(savingsNotification);
    }
}
