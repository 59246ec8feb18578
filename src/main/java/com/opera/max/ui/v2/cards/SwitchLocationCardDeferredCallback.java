/*
 * Maps CountryManager country changes onto SwitchLocationCard.refreshFromDns for the held card, so
 * country updates enter the card through that refresh path.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.CountryManager;

public final class SwitchLocationCardDeferredCallback implements CountryManager.CountryListener {
	public final SwitchLocationCard card;

	public SwitchLocationCardDeferredCallback(SwitchLocationCard card) {
		this.card = card;
	}

	@Override
	public final void onCountryChanged() {
		SwitchLocationCard.refreshFromDns(card);
	}
}
