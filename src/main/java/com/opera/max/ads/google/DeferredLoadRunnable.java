/*
 * Carries an interstitial load callback, its holder and the loaded ad until a show delay ends. It
 * then hands them to InterstitialLoadCallback.dispatchLoad, whose onLoadedAd checks again that the
 * holder is still current.
 */
package com.opera.max.ads.google;

public final class DeferredLoadRunnable implements Runnable {
    public final InterstitialLoadCallback callback;
    public final AdMobRewardedInterstitialAd.AdHolder holder;
    public final l2.a_2 loadedAd;

    public DeferredLoadRunnable(InterstitialLoadCallback callback, AdMobRewardedInterstitialAd.AdHolder holder, l2.a_2 loadedAd) {
        this.callback = callback;
        this.holder = holder;
        this.loadedAd = loadedAd;
    }

    @Override
    public final void run() {
        InterstitialLoadCallback.dispatchLoad(this.callback, this.holder, this.loadedAd);
    }
}
