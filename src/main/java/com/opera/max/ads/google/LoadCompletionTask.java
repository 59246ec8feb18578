/*
 * Runnable holding an AdLoadCallback, its AdMobRewardedAd.AdHolder request and a response, passing
 * all three to AdLoadCallback.dispatchLoad when run so the call can be deferred.
 */
package com.opera.max.ads.google;

public final class LoadCompletionTask implements Runnable {
    public final AdLoadCallback owner;
    public final AdMobRewardedAd.AdHolder request;
    public final k2.c_2 response;

    public LoadCompletionTask(AdLoadCallback owner, AdMobRewardedAd.AdHolder request, k2.c_2 response) {
        this.owner = owner;
        this.request = request;
        this.response = response;
    }

    @Override
    public final void run() {
        AdLoadCallback.dispatchLoad(this.owner, this.request, this.response);
    }
}
