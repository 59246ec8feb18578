package app.ui.listeners;

import android.net.NetworkInfo;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Passes each NetworkInfo unchanged to SavingsMasterNotification.onConnectivityChanged; any null
 * handling is up to that method. The notification stays reachable while registered.
 */
public final class SavingsConnectivityListener implements ConnectivityMonitor.NetworkListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsConnectivityListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        SavingsMasterNotification.onConnectivityChanged(savingsNotification, info);
    }
}
