/*
 * Forwards DNS change callbacks from SystemDnsMonitor to the held card by calling
 * DnsActiveCardBig.dispatchDnsStateChanged with it on each onDnsChanged.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsMonitorListener implements SystemDnsMonitor.DnsChangeListener {
    public final DnsActiveCardBig card;

    public DnsMonitorListener(DnsActiveCardBig card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        DnsActiveCardBig.dispatchDnsStateChanged(card);
    }
}
