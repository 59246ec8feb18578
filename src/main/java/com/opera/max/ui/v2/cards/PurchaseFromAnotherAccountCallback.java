package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

/**
 * On each VpnManager plan change, refreshes the held card through updateCardState.
 */
public final class PurchaseFromAnotherAccountCallback implements VpnManager.PlanListener {
	public final PurchaseFromAnotherAccountCard card;

	public PurchaseFromAnotherAccountCallback(PurchaseFromAnotherAccountCard card) {
		this.card = card;
	}

	@Override
	public final void onPlanChanged() {
		card.updateCardState();
	}
}
