/*
 * Click handler that forwards the held card and the clicked view to
 * MigrateFromDeluxePlusCard.clickCard, so the same card receives clicks from any attached view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class MigrateFromDeluxePlusClickListener implements View.OnClickListener {
	public final MigrateFromDeluxePlusCard card;

	public MigrateFromDeluxePlusClickListener(MigrateFromDeluxePlusCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		MigrateFromDeluxePlusCard.clickCard(card, view);
	}
}
