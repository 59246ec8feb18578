/*
 * Adapts PlanChangeWatcher activation callbacks into SunsetCardBig.refreshFromHost calls for the
 * stored card, so it runs only when the watched flag changes and reads true.
 */
package com.opera.max.ui.v2.cards;

public final class SunsetCardBigNestedCallback implements SubscriptionTextUtils.PlanChangeWatcher.PlanChangeCallback {
	public final SunsetCardBig card;

	public SunsetCardBigNestedCallback(SunsetCardBig card) {
		this.card = card;
	}

	@Override
	public final void onPlanActivated() {
		SunsetCardBig.refreshFromHost(card);
	}
}
