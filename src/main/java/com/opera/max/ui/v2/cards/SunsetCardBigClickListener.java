/*
 * Click handler passing the card fixed at construction and the clicked view to
 * SunsetCardBig.handleClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SunsetCardBigClickListener implements View.OnClickListener {
	public final SunsetCardBig card;

	public SunsetCardBigClickListener(SunsetCardBig card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		SunsetCardBig.handleClick(card, view);
	}
}
