package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

/**
 * System DNS changes trigger dispatchDnsStateChanged for the big active DNS card.
 */
public final class DnsActiveCardBigMonitorListener implements SystemDnsMonitor.DnsChangeListener {
    public final DnsActiveCardBig card;

    public DnsActiveCardBigMonitorListener(DnsActiveCardBig card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        DnsActiveCardBig.dispatchDnsStateChanged(this.card);
    }
}
