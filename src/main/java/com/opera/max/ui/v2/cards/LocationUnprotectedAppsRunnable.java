/*
 * Runnable that hands the card given at construction to LocationUnprotectedAppsCard.removeCardFrom
 * each time it runs.
 */
package com.opera.max.ui.v2.cards;

public final class LocationUnprotectedAppsRunnable implements Runnable {
	public final LocationUnprotectedAppsCard card;

	public LocationUnprotectedAppsRunnable(LocationUnprotectedAppsCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		LocationUnprotectedAppsCard.removeCardFrom(card);
	}
}
