/*
 * Forwards each DnsManager server-list change to
 * DnsDisconnectedCardSmall.dispatchDnsSettingsChanged for the held card; the callback carries no
 * arguments to pass on.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class DnsDisconnectedCardSmallCallback implements DnsManager.DnsChangeListener {
	public final DnsDisconnectedCardSmall card;

	public DnsDisconnectedCardSmallCallback(DnsDisconnectedCardSmall card) {
		this.card = card;
	}

	@Override
	public final void onServersChanged() {
		DnsDisconnectedCardSmall.dispatchDnsSettingsChanged(card);
	}
}
