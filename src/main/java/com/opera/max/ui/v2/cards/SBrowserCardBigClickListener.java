/*
 * Click handler forwarding the card fixed at construction and the clicked view to
 * SBrowserCardBig.handleCardClick; it keeps no other state.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SBrowserCardBigClickListener implements View.OnClickListener {
	public final SBrowserCardBig card;

	public SBrowserCardBigClickListener(SBrowserCardBig card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		SBrowserCardBig.handleCardClick(card, view);
	}
}
