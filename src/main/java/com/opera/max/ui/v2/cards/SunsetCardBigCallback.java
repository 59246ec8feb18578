/*
 * Forwards each PlanManager plan change to SunsetCardBig.updateTextFromHost for the held card; the
 * callback carries no plan data.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class SunsetCardBigCallback implements PlanManager.PlanListener {
	public final SunsetCardBig card;

	public SunsetCardBigCallback(SunsetCardBig card) {
		this.card = card;
	}

	@Override
	public final void onPlanChanged() {
		SunsetCardBig.updateTextFromHost(card);
	}
}
