/*
 * Listens for DnsManager server changes and forwards each onServersChanged to
 * DnsIncompatibleCardSmall.onDnsChanged for the card given at construction.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class DnsIncompatibleSmallRunnable implements DnsManager.DnsChangeListener {
    public final DnsIncompatibleCardSmall card;

    public DnsIncompatibleSmallRunnable(DnsIncompatibleCardSmall wrapper) {
        this.card = wrapper;
    }

    @Override
    public final void onServersChanged() {
        DnsIncompatibleCardSmall.onDnsChanged(this.card);
    }
}
