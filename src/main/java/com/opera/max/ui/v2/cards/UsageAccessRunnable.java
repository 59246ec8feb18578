/*
 * When run, calls UsageAccessCard.onRequestRemoval on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class UsageAccessRunnable implements Runnable {
    public final UsageAccessCard card;

    public UsageAccessRunnable(UsageAccessCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        UsageAccessCard.onRequestRemoval(this.card);
    }
}
