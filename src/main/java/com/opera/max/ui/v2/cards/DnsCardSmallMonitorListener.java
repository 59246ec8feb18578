/*
 * Bridges SystemDnsMonitor DNS changes to DnsCardSmall.dispatchDnsStateChanged for the card it was
 * built with; no event data is passed along.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsCardSmallMonitorListener implements SystemDnsMonitor.DnsChangeListener {
	public final DnsCardSmall card;

	public DnsCardSmallMonitorListener(DnsCardSmall card) {
		this.card = card;
	}

	@Override
	public final void onDnsChanged() {
		DnsCardSmall.dispatchDnsStateChanged(card);
	}
}
