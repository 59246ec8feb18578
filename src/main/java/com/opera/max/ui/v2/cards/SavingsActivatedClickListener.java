/*
 * Forwards each click to SavingsActivatedCard.handlePrimaryClick, passing the card and the data
 * mode fixed at construction together with the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.ui.v2.timeline.DataMode;

public final class SavingsActivatedClickListener implements View.OnClickListener {

	public final SavingsActivatedCard card;
	public final DataMode dataMode;

	@Override
	public final void onClick(View view) {
		SavingsActivatedCard.handlePrimaryClick(card, dataMode, view);
	}

	public SavingsActivatedClickListener(SavingsActivatedCard savingsactivatedcard, DataMode datamode) {
		card = savingsactivatedcard;
		dataMode = datamode;
	}
}
