/*
 * Calls VpnNewPlansCard.onStateChanged with the held card each time VpnManager reports a plan
 * change.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class VpnNewPlansCardCallback implements VpnManager.PlanListener {
	public final VpnNewPlansCard card;

	public VpnNewPlansCardCallback(VpnNewPlansCard card) {
		this.card = card;
	}

	@Override
	public final void onPlanChanged() {
		VpnNewPlansCard.onStateChanged(card);
	}
}
