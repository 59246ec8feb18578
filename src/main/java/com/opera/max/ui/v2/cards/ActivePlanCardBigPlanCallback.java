/*
 * Forwards each PaymentsManager plan change to ActivePlanCardBig.updatePlanViewFor for the held
 * card; the PlanManager listener reaches the card through refreshPlanViewFor instead.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.PaymentsManager;

public final class ActivePlanCardBigPlanCallback implements PaymentsManager.PlanListener {
	public final ActivePlanCardBig card;

	public ActivePlanCardBigPlanCallback(ActivePlanCardBig card) {
		this.card = card;
	}

	@Override
	public final void onChanged() {
		ActivePlanCardBig.updatePlanViewFor(card);
	}
}
