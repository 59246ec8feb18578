/*
 * Turns a click on any view it is attached to into a call to ActivePlanCardBig.showPlanDialogFor,
 * passing the held card and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ActivePlanCardBigClickListener implements View.OnClickListener {
	public final ActivePlanCardBig card;

	public ActivePlanCardBigClickListener(ActivePlanCardBig card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		ActivePlanCardBig.showPlanDialogFor(card, view);
	}
}
