/*
 * Each run passes the card held since construction to SBrowserCard.dismissCard.
 */
package com.opera.max.ui.v2.cards;

public final class SBrowserCardRunnable implements Runnable {
	public final SBrowserCard card;

	public SBrowserCardRunnable(SBrowserCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		SBrowserCard.dismissCard(card);
	}
}
