/*
 * Adapts the connectivity monitor's callback to a static handler on the card. The card is kept in
 * a final field, so one object can be registered and later removed for that card.
 */
package com.opera.max.ui.v2.cards;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

/**
 * Connectivity changes reach the held card through ScanWiFiButtonCard.onNetworkChanged.
 */
public final class ScanWiFiButtonNetworkListener implements ConnectivityMonitor.NetworkListener {
    public final ScanWiFiButtonCard card;

    public ScanWiFiButtonNetworkListener(ScanWiFiButtonCard card) {
        this.card = card;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        ScanWiFiButtonCard.onNetworkChanged(this.card, networkInfo);
    }
}
