/*
 * Network listener that forwards each network change, with its NetworkInfo, to
 * WifiConnectedDevicesSummaryCard.notifyNetworkChanged for the card given at construction.
 */
package com.opera.max.ui.v2.cards;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class WifiDevicesListener implements ConnectivityMonitor.NetworkListener {
    public final WifiConnectedDevicesSummaryCard card;

    public WifiDevicesListener(WifiConnectedDevicesSummaryCard card) {
        this.card = card;
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        WifiConnectedDevicesSummaryCard.notifyNetworkChanged(card, networkInfo);
    }
}
