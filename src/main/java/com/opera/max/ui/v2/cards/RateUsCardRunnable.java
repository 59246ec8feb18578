/*
 * Each run passes the held card to RateUsCard.dismissCard; nothing else happens.
 */
package com.opera.max.ui.v2.cards;

public final class RateUsCardRunnable implements Runnable {
	public final RateUsCard card;

	public RateUsCardRunnable(RateUsCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		RateUsCard.dismissCard(card);
	}
}
