/*
 * Bound to one interstitial request's holder. Each H call forwards the value to
 * InterstitialLoadCallback.dispatchEarnedMoney, which only logs it while that holder is current.
 */
package com.opera.max.ads.google;

import S1.q_2;

public final class EarnedMoneyListener implements q_2 {
    public final InterstitialLoadCallback owner;
    public final AdMobRewardedInterstitialAd.AdHolder holder;

    public EarnedMoneyListener(InterstitialLoadCallback owner, AdMobRewardedInterstitialAd.AdHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void H(S1.h_2 adValue) {
        InterstitialLoadCallback.dispatchEarnedMoney(this.owner, this.holder, adValue);
    }
}
