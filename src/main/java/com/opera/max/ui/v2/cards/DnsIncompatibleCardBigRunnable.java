/*
 * Each run passes the card given at construction to DnsIncompatibleCardBig.dispatchCardRemoval,
 * and nothing else is done.
 */
package com.opera.max.ui.v2.cards;

public final class DnsIncompatibleCardBigRunnable implements Runnable {
	public final DnsIncompatibleCardBig card;

	public DnsIncompatibleCardBigRunnable(DnsIncompatibleCardBig card) {
		this.card = card;
	}

	@Override
	public final void run() {
		DnsIncompatibleCardBig.dispatchCardRemoval(card);
	}
}
