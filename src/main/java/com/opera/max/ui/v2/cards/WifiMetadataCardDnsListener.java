/*
 * DNS change listener that calls refresh on the WifiMetadataCard given at construction whenever a
 * DNS change is reported.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class WifiMetadataCardDnsListener implements SystemDnsMonitor.DnsChangeListener {
    public final WifiMetadataCard card;

    public WifiMetadataCardDnsListener(WifiMetadataCard card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        card.refresh();
    }
}
