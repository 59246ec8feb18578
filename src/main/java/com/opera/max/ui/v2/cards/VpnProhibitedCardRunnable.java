/*
 * Each run passes the card held since construction to VpnProhibitedCard.onRequestRemoval.
 */
package com.opera.max.ui.v2.cards;

public final class VpnProhibitedCardRunnable implements Runnable {
	public final VpnProhibitedCard card;

	public VpnProhibitedCardRunnable(VpnProhibitedCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		VpnProhibitedCard.onRequestRemoval(card);
	}
}
