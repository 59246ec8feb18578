/*
 * When run, calls PrivateDnsPausedWarningCard.removeCard on the card it was built with, so the
 * removal can be posted for later.
 */
package com.opera.max.ui.v2.cards;

public final class PrivateDnsPausedRunnable implements Runnable {
    public final PrivateDnsPausedWarningCard card;

    public PrivateDnsPausedRunnable(PrivateDnsPausedWarningCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        PrivateDnsPausedWarningCard.removeCard(this.card);
    }
}
