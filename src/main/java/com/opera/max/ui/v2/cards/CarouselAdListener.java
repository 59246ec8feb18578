/*
 * Forwards each ad-change notification from AdManager to CarouselAd.handleAdsChanged for the one
 * card it holds.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.ads.AdManager;

public final class CarouselAdListener implements AdManager.AdListener {
    public final CarouselAd card;

    public CarouselAdListener(CarouselAd carouselAd) {
        this.card = carouselAd;
    }

    @Override
    public final void onAdsChanged() {
        CarouselAd.handleAdsChanged(card);
    }

}
