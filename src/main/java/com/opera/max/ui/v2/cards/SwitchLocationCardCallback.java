/*
 * On each PlanManager plan change, calls SwitchLocationCard.refreshFromPurchase with the stored
 * card; the listener itself keeps no state.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class SwitchLocationCardCallback implements PlanManager.PlanListener {
	public final SwitchLocationCard card;

	public SwitchLocationCardCallback(SwitchLocationCard card) {
		this.card = card;
	}

	@Override
	public final void onPlanChanged() {
		SwitchLocationCard.refreshFromPurchase(card);
	}
}
