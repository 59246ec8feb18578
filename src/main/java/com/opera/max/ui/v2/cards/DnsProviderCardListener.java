/*
 * Forwards each SystemDnsMonitor DNS change to DnsProviderCardSmall.onSettingChanged for the card
 * given at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsProviderCardListener implements SystemDnsMonitor.DnsChangeListener {
    public final DnsProviderCardSmall card;

    public DnsProviderCardListener(DnsProviderCardSmall card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        DnsProviderCardSmall.onSettingChanged(card);
    }
}
