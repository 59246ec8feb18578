/*
 * Listens for system DNS changes and forwards each one to
 * DnsActiveCardSmall.dispatchDnsStateChanged for the card given at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsActiveMonitorCallback implements SystemDnsMonitor.DnsChangeListener {
    public final DnsActiveCardSmall card;

    public DnsActiveMonitorCallback(DnsActiveCardSmall card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        DnsActiveCardSmall.dispatchDnsStateChanged(this.card);
    }
}
