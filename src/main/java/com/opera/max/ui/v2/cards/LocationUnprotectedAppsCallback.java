/*
 * On each CountryManager country change, calls LocationUnprotectedAppsCard.checkCardReady with the
 * stored card; the listener keeps no country value of its own.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.CountryManager;

public final class LocationUnprotectedAppsCallback implements CountryManager.CountryListener {
	public final LocationUnprotectedAppsCard card;

	public LocationUnprotectedAppsCallback(LocationUnprotectedAppsCard card) {
		this.card = card;
	}

	@Override
	public final void onCountryChanged() {
		LocationUnprotectedAppsCard.checkCardReady(card);
	}
}
