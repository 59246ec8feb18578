/*
 * Calls MigrateFromDeluxePlusCard.refreshCard with the held card whenever VpnManager reports a
 * plan change; the listener keeps no plan state of its own.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class MigrateFromDeluxePlusCardCallback implements VpnManager.PlanListener {
	public final MigrateFromDeluxePlusCard card;

	public MigrateFromDeluxePlusCardCallback(MigrateFromDeluxePlusCard card) {
		this.card = card;
	}

	@Override
	public final void onPlanChanged() {
		MigrateFromDeluxePlusCard.refreshCard(card);
	}
}
