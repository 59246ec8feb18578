/*
 * Each run hands the card given at construction to SBrowserCardBig.dismissCard.
 */
package com.opera.max.ui.v2.cards;

public final class SBrowserCardBigRunnable implements Runnable {
	public final SBrowserCardBig card;

	public SBrowserCardBigRunnable(SBrowserCardBig card) {
		this.card = card;
	}

	@Override
	public final void run() {
		SBrowserCardBig.dismissCard(card);
	}
}
