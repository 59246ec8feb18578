/*
 * Runnable that calls TopSaversCard.seeMoreClicked with its stored card when run.
 */
package com.opera.max.ui.v2.cards;

public final class TopSaversCardRunnable implements Runnable {
    public final TopSaversCard card;

    public TopSaversCardRunnable(TopSaversCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        TopSaversCard.seeMoreClicked(card);
    }
}
