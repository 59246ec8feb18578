/*
 * Each run asks DnsCardSmall.dispatchCardRemoval to act on the card supplied at construction.
 */
package com.opera.max.ui.v2.cards;

public final class DnsCardSmallRunnable implements Runnable {
	public final DnsCardSmall card;

	public DnsCardSmallRunnable(DnsCardSmall card) {
		this.card = card;
	}

	@Override
	public final void run() {
		DnsCardSmall.dispatchCardRemoval(card);
	}
}
