/*
 * Runnable that calls DnsIncompatibleCardSmall.removeCard for the card it was constructed with.
 */
package com.opera.max.ui.v2.cards;

public final class DnsIncompatibleRunnable implements Runnable {

	public final DnsIncompatibleCardSmall card;

	@Override
	public final void run() {
		DnsIncompatibleCardSmall.removeCard(card);
	}

	public DnsIncompatibleRunnable(DnsIncompatibleCardSmall dnsincompatiblecardsmall) {
		card = dnsincompatiblecardsmall;
	}
}
