/*
 * Runnable that, when run, hands its stored card to the static BgDataAlertOptInCard.removeCard and
 * holds no other state.
 */
package com.opera.max.ui.v2.cards;

public final class BgDataAlertOptInCardRunnable implements Runnable {
    public final BgDataAlertOptInCard card;

    public BgDataAlertOptInCardRunnable(BgDataAlertOptInCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        BgDataAlertOptInCard.removeCard(card);
    }
}
