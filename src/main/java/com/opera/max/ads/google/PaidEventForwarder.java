/*
 * Implements S1.q_2 by forwarding each event given to H, together with the stored owner and
 * request, to AdLoadCallback.dispatchEarnedMoney.
 */
package com.opera.max.ads.google;

import S1.q_2;

public final class PaidEventForwarder implements q_2 {
    public final AdLoadCallback owner;
    public final AdMobRewardedAd.AdHolder request;

    public PaidEventForwarder(AdLoadCallback owner, AdMobRewardedAd.AdHolder request) {
        this.owner = owner;
        this.request = request;
    }

    @Override  // S1.q_2
    public final void H(S1.h_2 paidEvent) {
        AdLoadCallback.dispatchEarnedMoney(this.owner, this.request, paidEvent);
    }
}
