/*
 * Turns show-time events of one rewarded-interstitial ad into results for the owning
 * AdMobRewardedInterstitialAd's caller, but only while the holder given at creation is still
 * current. Clicks and openings are tracked for every event and reported as Clicked and Shown. An
 * impression is only logged. Dismissal closes the owner silently, and a show error closes it and
 * reports ErrorCanRetry.
 */
package com.opera.max.ads.google;

import app.ui.StringUtils;

import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdTypes;

class InterstitialShowCallback extends S1.l_2 {
    final InterstitialLoadCallback loadCallback;
    /**
     * The interstitial request whose events this instance may forward.
     */
    final AdMobRewardedInterstitialAd.AdHolder holder;

    InterstitialShowCallback(InterstitialLoadCallback loadCallback, AdMobRewardedInterstitialAd.AdHolder holder) {
        this.loadCallback = loadCallback;
        this.holder = holder;
    }

    @Override
    public void a() {
        // Recorded whether or not the request is still current.
        AdEvents.AdClicked.track(loadCallback.owner.adConfig);
        if (loadCallback.owner.isCurrent(holder) && loadCallback.owner.callback != null) {
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad clicked : ad='" + loadCallback.owner + "'");
            loadCallback.owner.callback.onResult(AdTypes.AdResult.Clicked, loadCallback.owner.adConfig);
        }
    }

    @Override
    public void b() {
        if (loadCallback.owner.isCurrent(holder)) {
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad closed : ad='" + loadCallback.owner + "'");
            // No AdResult is sent on dismissal; close() just resets the owner.
            loadCallback.owner.close();
        }
    }

    @Override
    public void c(S1.a_2 adError) {
        // Recorded before the holder check, so show failures of closed requests are still counted.
        AdEvents.AdFailedToShow.trackError(loadCallback.owner.adConfig, StringUtils.intToString(adError.a()));
        if (loadCallback.owner.isCurrent(holder) && loadCallback.owner.callback != null) {
            // Formats the error with AdMobRewardedAd.describeError, which both show callbacks
            // share.
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad failed to show : " + AdMobRewardedAd.describeError(adError) + ", ad='" + loadCallback.owner + "'");

            // Read before close() nulls it, then given ErrorCanRetry once the owner is reset.
            AdTypes.AdCallback2 fail = loadCallback.owner.callback;
            loadCallback.owner.close();
            fail.onResult(AdTypes.AdResult.ErrorCanRetry, loadCallback.owner.adConfig);
        }
    }

    @Override
    public void d() {
        if (loadCallback.owner.isCurrent(holder)) {
            // Impressions are only logged for the current request.
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad impression : ad='" + loadCallback.owner + "'");
        }
    }

    @Override
    public void e() {
        // Tracked for every opening; only the current request's caller is told Shown.
        AdEvents.AdShown.track(loadCallback.owner.adConfig);
        if (loadCallback.owner.isCurrent(holder) && loadCallback.owner.callback != null) {
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad opened : ad='" + loadCallback.owner + "'");
            loadCallback.owner.callback.onResult(AdTypes.AdResult.Shown, loadCallback.owner.adConfig);
        }
    }
}
