/*
 * Relays each PlanManager plan change to ActivePlanCardBig.refreshPlanViewFor, passing the card
 * fixed at construction; the listener holds no other state.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class ActivePlanCardBigCallback implements PlanManager.PlanListener {
	public final ActivePlanCardBig card;

	public ActivePlanCardBigCallback(ActivePlanCardBig card) {
		this.card = card;
	}

	@Override
	public final void onPlanChanged() {
		ActivePlanCardBig.refreshPlanViewFor(card);
	}
}
