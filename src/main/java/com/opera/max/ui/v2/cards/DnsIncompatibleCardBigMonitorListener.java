/*
 * Forwards SystemDnsMonitor changes to DnsIncompatibleCardBig.dispatchDnsStateChanged for the
 * stored card; the DNS change callback itself carries no data to pass on.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsIncompatibleCardBigMonitorListener implements SystemDnsMonitor.DnsChangeListener {
	public final DnsIncompatibleCardBig card;

	public DnsIncompatibleCardBigMonitorListener(DnsIncompatibleCardBig card) {
		this.card = card;
	}

	@Override
	public final void onDnsChanged() {
		DnsIncompatibleCardBig.dispatchDnsStateChanged(card);
	}
}
