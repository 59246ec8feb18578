/*
 * When run, calls SunsetCardBig.removeFromHost on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class SunsetCardBigRunnable implements Runnable {
    public final SunsetCardBig card;

    public SunsetCardBigRunnable(SunsetCardBig card) {
        this.card = card;
    }

    @Override
    public final void run() {
        SunsetCardBig.removeFromHost(this.card);
    }
}
