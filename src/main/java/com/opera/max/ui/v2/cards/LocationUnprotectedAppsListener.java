/*
 * Forwards WebAppSelection selection changes to LocationUnprotectedAppsCard.checkCardVisible for
 * the held card; no selection data travels with the call, only the card reference.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.WebAppSelection;

public final class LocationUnprotectedAppsListener implements WebAppSelection.SelectionListener {
	public final LocationUnprotectedAppsCard card;

	public LocationUnprotectedAppsListener(LocationUnprotectedAppsCard card) {
		this.card = card;
	}

	@Override
	public final void onSelectionChanged() {
		LocationUnprotectedAppsCard.checkCardVisible(card);
	}
}
