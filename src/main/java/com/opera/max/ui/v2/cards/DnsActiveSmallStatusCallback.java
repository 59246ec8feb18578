/*
 * Listens for DnsManager server changes and forwards each one to
 * DnsActiveCardSmall.dispatchDnsSettingsChanged for the bound card.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class DnsActiveSmallStatusCallback implements DnsManager.DnsChangeListener {
    public final DnsActiveCardSmall card;

    public DnsActiveSmallStatusCallback(DnsActiveCardSmall card) {
        this.card = card;
    }

    @Override
    public final void onServersChanged() {
        DnsActiveCardSmall.dispatchDnsSettingsChanged(this.card);
    }
}
