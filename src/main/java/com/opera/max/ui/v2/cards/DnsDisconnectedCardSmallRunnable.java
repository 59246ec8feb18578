/*
 * Runnable whose only work is passing the card fixed at construction to
 * DnsDisconnectedCardSmall.dispatchCardRemoval each time it runs.
 */
package com.opera.max.ui.v2.cards;

public final class DnsDisconnectedCardSmallRunnable implements Runnable {
	public final DnsDisconnectedCardSmall card;

	public DnsDisconnectedCardSmallRunnable(DnsDisconnectedCardSmall card) {
		this.card = card;
	}

	@Override
	public final void run() {
		DnsDisconnectedCardSmall.dispatchCardRemoval(card);
	}
}
