/*
 * Runnable that, each time it runs, calls ActivePlanCardBig.applyFreeNudgeFor on the card given at
 * construction.
 */
package com.opera.max.ui.v2.cards;

public final class ActivePlanCardBigDeferredRunnable implements Runnable {
	public final ActivePlanCardBig card;

	public ActivePlanCardBigDeferredRunnable(ActivePlanCardBig card) {
		this.card = card;
	}

	@Override
	public final void run() {
		ActivePlanCardBig.applyFreeNudgeFor(card);
	}
}
