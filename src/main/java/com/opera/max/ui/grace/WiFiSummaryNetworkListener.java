/*
 * Connectivity listener that relays each network change reported by ConnectivityMonitor, together
 * with its NetworkInfo, to WiFiSummaryCard.handleNetworkChanged for the captured card.
 */
package com.opera.max.ui.grace;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class WiFiSummaryNetworkListener implements ConnectivityMonitor.NetworkListener {
    public final WiFiSummaryCard card;

    public WiFiSummaryNetworkListener(WiFiSummaryCard _card) {
        card = _card;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo _networkInfo) {
        WiFiSummaryCard.handleNetworkChanged(card, _networkInfo);
    }
}
