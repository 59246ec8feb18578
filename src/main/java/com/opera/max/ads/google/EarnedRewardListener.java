/*
 * Bound to one interstitial request's holder. Each item arriving through a goes to
 * dispatchEarnedReward, which tracks it and reports EarnedReward only while that holder is
 * current.
 */
package com.opera.max.ads.google;

import S1.r_2;

public final class EarnedRewardListener implements r_2 {
    public final InterstitialLoadCallback owner;
    public final AdMobRewardedInterstitialAd.AdHolder holder;

    public EarnedRewardListener(InterstitialLoadCallback owner, AdMobRewardedInterstitialAd.AdHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void a(k2.b_2 item) {
        InterstitialLoadCallback.dispatchEarnedReward(this.owner, this.holder, item);
    }
}
