/*
 * Each run passes the card fixed at construction to MigrateFromDeluxePlusCard.removeCardFrom; the
 * runnable holds no other state.
 */
package com.opera.max.ui.v2.cards;

public final class MigrateFromDeluxePlusCardRunnable implements Runnable {
	public final MigrateFromDeluxePlusCard card;

	public MigrateFromDeluxePlusCardRunnable(MigrateFromDeluxePlusCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		MigrateFromDeluxePlusCard.removeCardFrom(card);
	}
}
