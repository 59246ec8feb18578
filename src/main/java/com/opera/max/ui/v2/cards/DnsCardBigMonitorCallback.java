/*
 * Listens for system DNS changes and forwards each one to DnsCardBig.dispatchDnsStateChanged for
 * the card given at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsCardBigMonitorCallback implements SystemDnsMonitor.DnsChangeListener {
    public final DnsCardBig card;

    public DnsCardBigMonitorCallback(DnsCardBig card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        DnsCardBig.dispatchDnsStateChanged(this.card);
    }
}
