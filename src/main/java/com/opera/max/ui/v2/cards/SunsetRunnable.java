/*
 * When run, calls SunsetCard.refreshCard on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class SunsetRunnable implements Runnable {
    public final SunsetCard card;

    public SunsetRunnable(SunsetCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        SunsetCard.refreshCard(this.card);
    }
}
