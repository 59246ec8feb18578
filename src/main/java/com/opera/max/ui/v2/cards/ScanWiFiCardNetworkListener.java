/*
 * Network listener that passes each network change, with its NetworkInfo, to
 * ScanWiFiCard.onNetworkChanged for the held card; it keeps no other state.
 */
package com.opera.max.ui.v2.cards;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class ScanWiFiCardNetworkListener implements ConnectivityMonitor.NetworkListener {
    public final ScanWiFiCard card;

    public ScanWiFiCardNetworkListener(ScanWiFiCard card) {
        super();
        this.card = card;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo info) {
        ScanWiFiCard.onNetworkChanged(this.card, info);
    }
}
