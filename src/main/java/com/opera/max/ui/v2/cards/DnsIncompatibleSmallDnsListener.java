/*
 * Relays SystemDnsMonitor change notifications to the held DnsIncompatibleCardSmall; each
 * onDnsChanged calls the static onSettingChanged with that card.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsIncompatibleSmallDnsListener implements SystemDnsMonitor.DnsChangeListener {
    public final DnsIncompatibleCardSmall card;

    public DnsIncompatibleSmallDnsListener(DnsIncompatibleCardSmall wrapper) {
        this.card = wrapper;
    }

    @Override
    public final void onDnsChanged() {
        DnsIncompatibleCardSmall.onSettingChanged(this.card);
    }
}
