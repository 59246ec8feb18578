/*
 * Relays each network change from ConnectivityMonitor, with its NetworkInfo, to
 * WifiDeviceScanner.notifyConnectivityChanged for the scanner it holds.
 */
package com.opera.max.web;

import android.net.NetworkInfo;

public final class NetworkStateListener implements ConnectivityMonitor.NetworkListener {
    public final WifiDeviceScanner owner;

    public NetworkStateListener(WifiDeviceScanner scanner) {
        owner = scanner;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo info) {
        WifiDeviceScanner.notifyConnectivityChanged(owner, info);
    }
}
