/*
 * Holds one LocationBrowsingFromCard and, when run, passes it to the static removal method, so
 * whoever runs it decides when removal happens.
 */
package com.opera.max.ui.v2.cards;

public final class LocationBrowsingRunner implements Runnable {
    public final LocationBrowsingFromCard card;

    public LocationBrowsingRunner(LocationBrowsingFromCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        LocationBrowsingFromCard.removeCard(card);
    }
}
