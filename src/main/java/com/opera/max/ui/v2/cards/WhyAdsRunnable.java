/*
 * Runnable that, when run, passes the WhyAdsCard captured at construction to
 * WhyAdsCard.showWhyAds.
 */
package com.opera.max.ui.v2.cards;

public final class WhyAdsRunnable implements Runnable {
    public final WhyAdsCard card;

    public WhyAdsRunnable(WhyAdsCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        WhyAdsCard.showWhyAds(card);
    }
}
