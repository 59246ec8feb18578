/*
 * Runnable that calls WebAppCard.removeCardOf for its card.
 */
package com.opera.max.ui.v2.cards;

public final class WebAppCardRunnable implements Runnable {

	public final WebAppCard card;

	@Override
	public final void run() {
		WebAppCard.removeCardOf(card);
	}

	public WebAppCardRunnable(WebAppCard webappcard) {
		card = webappcard;
	}
}
