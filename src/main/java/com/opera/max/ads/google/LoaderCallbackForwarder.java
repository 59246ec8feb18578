/*
 * Implements S1.r_2 by passing the k2.b_2 argument of its a method, together with the stored owner
 * and request, to AdLoadCallback.dispatchEarnedReward.
 */
package com.opera.max.ads.google;

import S1.r_2;

public final class LoaderCallbackForwarder implements r_2 {
    public final AdLoadCallback owner;
    public final AdMobRewardedAd.AdHolder request;

    public LoaderCallbackForwarder(AdLoadCallback owner, AdMobRewardedAd.AdHolder request) {
        this.owner = owner;
        this.request = request;
    }

    @Override  // S1.r_2
    public final void a(k2.b_2 reward) {
        AdLoadCallback.dispatchEarnedReward(this.owner, this.request, reward);
    }
}
