/*
 * Maps WebAppSelection selection changes onto SwitchLocationCard.refreshFromVpn for the stored
 * card; no selection data travels with the call.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.WebAppSelection;

public final class SwitchLocationCardListener implements WebAppSelection.SelectionListener {
	public final SwitchLocationCard card;

	public SwitchLocationCardListener(SwitchLocationCard card) {
		this.card = card;
	}

	@Override
	public final void onSelectionChanged() {
		SwitchLocationCard.refreshFromVpn(card);
	}
}
