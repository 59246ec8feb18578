/*
 * Adapts the DnsManager change callback to one card: each onServersChanged call goes to
 * DnsActiveCardBig.dispatchDnsSettingsChanged with the stored card.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class DnsActiveCardBigCallback implements DnsManager.DnsChangeListener {
    public final DnsActiveCardBig card;
    public DnsActiveCardBigCallback(DnsActiveCardBig card) { this.card = card; }

    @Override
    public final void onServersChanged() { DnsActiveCardBig.dispatchDnsSettingsChanged(card); }
}
