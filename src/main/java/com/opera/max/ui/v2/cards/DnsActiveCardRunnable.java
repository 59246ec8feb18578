/*
 * Adapts Runnable to a DnsActiveCardBig so that running it calls the card's static
 * dispatchCardRemoval with that card.
 */
package com.opera.max.ui.v2.cards;

public final class DnsActiveCardRunnable implements Runnable {
    public final DnsActiveCardBig card;

    public DnsActiveCardRunnable(DnsActiveCardBig card) {
        this.card = card;
    }

    @Override
    public final void run() {
        DnsActiveCardBig.dispatchCardRemoval(card);
    }
}
