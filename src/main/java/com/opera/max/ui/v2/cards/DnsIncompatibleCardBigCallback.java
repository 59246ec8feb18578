/*
 * Maps DnsManager server-list changes onto DnsIncompatibleCardBig.dispatchVpnStateChanged for the
 * held card, so server changes enter the card through its VPN-state handler.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class DnsIncompatibleCardBigCallback implements DnsManager.DnsChangeListener {
	public final DnsIncompatibleCardBig card;

	public DnsIncompatibleCardBigCallback(DnsIncompatibleCardBig card) {
		this.card = card;
	}

	@Override
	public final void onServersChanged() {
		DnsIncompatibleCardBig.dispatchVpnStateChanged(card);
	}
}
