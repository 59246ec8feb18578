/*
 * Each run hands the held card to ActivePlanCardBig.requestRemovalIfHostFor; the card reference
 * cannot change after construction.
 */
package com.opera.max.ui.v2.cards;

public final class ActivePlanCardBigRunnable implements Runnable {
	public final ActivePlanCardBig card;

	public ActivePlanCardBigRunnable(ActivePlanCardBig card) {
		this.card = card;
	}

	@Override
	public final void run() {
		ActivePlanCardBig.requestRemovalIfHostFor(card);
	}
}
