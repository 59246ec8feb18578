/*
 * Routes clicks to SBrowserCard.handleCardClick with the stored card and the view that received
 * the click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SBrowserCardClickListener implements View.OnClickListener {
	public final SBrowserCard card;

	public SBrowserCardClickListener(SBrowserCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		SBrowserCard.handleCardClick(card, view);
	}
}
