/*
 * Bridges SystemDnsMonitor changes to DnsDisconnectedCardSmall.dispatchDnsStateChanged for the
 * stored card, separate from the DnsManager server-list path that calls
 * dispatchDnsSettingsChanged.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsDisconnectedCardSmallMonitorListener implements SystemDnsMonitor.DnsChangeListener {
	public final DnsDisconnectedCardSmall card;

	public DnsDisconnectedCardSmallMonitorListener(DnsDisconnectedCardSmall card) {
		this.card = card;
	}

	@Override
	public final void onDnsChanged() {
		DnsDisconnectedCardSmall.dispatchDnsStateChanged(card);
	}
}
