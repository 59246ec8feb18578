/*
 * Each run passes the held card to VpnNewPlansCard.onRequestRemoval; the runnable does nothing
 * else.
 */
package com.opera.max.ui.v2.cards;

public final class VpnNewPlansCardTaskRunnable implements Runnable {
	public final VpnNewPlansCard card;

	public VpnNewPlansCardTaskRunnable(VpnNewPlansCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		VpnNewPlansCard.onRequestRemoval(card);
	}
}
