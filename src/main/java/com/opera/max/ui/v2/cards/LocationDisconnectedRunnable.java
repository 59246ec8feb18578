/*
 * When run, calls LocationDisconnectedCard.removeCard on the card it was built with, so the
 * removal can be posted for later.
 */
package com.opera.max.ui.v2.cards;

public final class LocationDisconnectedRunnable implements Runnable {
    public final LocationDisconnectedCard card;

    public LocationDisconnectedRunnable(LocationDisconnectedCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        LocationDisconnectedCard.removeCard(this.card);
    }
}
