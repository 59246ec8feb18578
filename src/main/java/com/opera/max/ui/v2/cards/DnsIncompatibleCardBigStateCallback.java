/*
 * Maps ClientConfiguration changes onto DnsIncompatibleCardBig.dispatchDnsSettingsChanged for the
 * held card, so configuration updates enter the card through its DNS-settings handler with no data
 * attached.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.util.ClientConfiguration;

public final class DnsIncompatibleCardBigStateCallback implements ClientConfiguration.ConfigListener {
	public final DnsIncompatibleCardBig card;

	public DnsIncompatibleCardBigStateCallback(DnsIncompatibleCardBig card) {
		this.card = card;
	}

	@Override
	public final void onConfigChanged() {
		DnsIncompatibleCardBig.dispatchDnsSettingsChanged(card);
	}
}
