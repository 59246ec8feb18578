/*
 * Maps SystemDnsMonitor DNS changes onto SwitchLocationCard.refreshFromData for the held card, one
 * of several listener classes feeding this card's refresh methods.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class SwitchLocationCardMonitorListener implements SystemDnsMonitor.DnsChangeListener {
	public final SwitchLocationCard card;

	public SwitchLocationCardMonitorListener(SwitchLocationCard card) {
		this.card = card;
	}

	@Override
	public final void onDnsChanged() {
		SwitchLocationCard.refreshFromData(card);
	}
}
