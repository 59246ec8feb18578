/*
 * Runnable that, when run, passes its stored handler and payload to
 * RewardedAdListener.handleAdResult, so the call can be queued and run later.
 */
package com.opera.max.ads.chartboost;

public final class AdResultRunnable implements Runnable {
    public final RewardedAdListener handler;
    public final ChartboostRewarded payload;

    public AdResultRunnable(RewardedAdListener handler, ChartboostRewarded payload) {
        this.handler = handler;
        this.payload = payload;
    }

    @Override
    public final void run() {
        RewardedAdListener.handleAdResult(this.handler, this.payload);
    }
}
