/*
 * Turns each ConfigLoader configuration change into a LocationUnprotectedAppsCard.checkCardBound
 * call on the card held since construction; no configuration data is forwarded.
 */
package com.opera.max.ui.v2.cards;

import rules.ConfigLoader;

public final class LocationUnprotectedAppsAccessListener implements ConfigLoader.ConfigListener {
	public final LocationUnprotectedAppsCard card;

	public LocationUnprotectedAppsAccessListener(LocationUnprotectedAppsCard card) {
		this.card = card;
	}

	@Override
	public final void onConfigChanged() {
		LocationUnprotectedAppsCard.checkCardBound(card);
	}
}
