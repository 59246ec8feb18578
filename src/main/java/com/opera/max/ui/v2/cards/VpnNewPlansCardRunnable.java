/*
 * Each run hands the stored card to VpnNewPlansCard.onOpenPremium; the runnable does nothing else.
 */
package com.opera.max.ui.v2.cards;

public final class VpnNewPlansCardRunnable implements Runnable {
	public final VpnNewPlansCard card;

	public VpnNewPlansCardRunnable(VpnNewPlansCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		VpnNewPlansCard.onOpenPremium(card);
	}
}
