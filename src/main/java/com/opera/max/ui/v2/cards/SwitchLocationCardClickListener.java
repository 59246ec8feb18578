/*
 * Click handler that forwards the held card and the clicked view to SwitchLocationCard.handleClick
 * each time an attached view is clicked.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SwitchLocationCardClickListener implements View.OnClickListener {
	public final SwitchLocationCard card;

	public SwitchLocationCardClickListener(SwitchLocationCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		SwitchLocationCard.handleClick(card, view);
	}
}
