/*
 * Routes clicks to RateUsCard.handleRateClick with the card stored at construction and the view
 * that was clicked.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class RateUsCardClickListener implements View.OnClickListener {
	public final RateUsCard card;

	public RateUsCardClickListener(RateUsCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		RateUsCard.handleRateClick(card, view);
	}
}
