/*
 * Forwards show-time events of one loaded rewarded ad to the caller of the owning AdMobRewardedAd,
 * guarded by the holder fixed at creation. Clicks and openings are tracked for every event but
 * reported as Clicked and Shown only for the current request. An impression is only logged.
 * Dismissal closes the owner without a result, and a show error closes it and reports
 * ErrorCanRetry.
 */
package com.opera.max.ads.google;

import app.ui.StringUtils;

import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdTypes;

class AdShowCallback extends S1.l_2 {
    final AdLoadCallback loadCallback;
    /**
     * The request this callback belongs to; events for any other holder are dropped.
     */
    final AdMobRewardedAd.AdHolder holder;

    AdShowCallback(AdLoadCallback loadCallback, AdMobRewardedAd.AdHolder holder) {
        this.loadCallback = loadCallback;
        this.holder = holder;
    }

    @Override
    public void a() {
        // Tracked even after the request was closed.
        AdEvents.AdClicked.track(loadCallback.owner.adConfig);
        if (loadCallback.owner.isCurrent(holder) && loadCallback.owner.callback != null) {
            AdMobRewardedAd.log("AdMob Rewarded ad clicked : ad='" + loadCallback.owner + "'");
            loadCallback.owner.callback.onResult(AdTypes.AdResult.Clicked, loadCallback.owner.adConfig);
        }
    }

    @Override
    public void b() {
        if (loadCallback.owner.isCurrent(holder)) {
            AdMobRewardedAd.log("AdMob Rewarded ad closed : ad='" + loadCallback.owner + "'");
            // Dismissal sends no AdResult; close() only clears the owner's state.
            loadCallback.owner.close();
        }
    }

    @Override
    public void c(S1.a_2 adError) {
        // The error code is tracked before the holder check, so stale failures are still recorded.
        AdEvents.AdFailedToShow.trackError(loadCallback.owner.adConfig, StringUtils.intToString(adError.a()));
        if (loadCallback.owner.isCurrent(holder) && loadCallback.owner.callback != null) {
            AdMobRewardedAd.log("AdMob Rewarded ad failed to show : " + AdMobRewardedAd.describeError(adError) + ", ad='" + loadCallback.owner + "'");

            // The callback is saved because close() nulls it, and ErrorCanRetry is sent once the
            // owner is reset.
            AdTypes.AdCallback2 fail = loadCallback.owner.callback;
            loadCallback.owner.close();
            fail.onResult(AdTypes.AdResult.ErrorCanRetry, loadCallback.owner.adConfig);
        }
    }

    @Override
    public void d() {
        if (loadCallback.owner.isCurrent(holder)) {
            // Impressions are logged only, with no event and no result.
            AdMobRewardedAd.log("AdMob Rewarded ad impression : ad='" + loadCallback.owner + "'");
        }
    }

    @Override
    public void e() {
        // AdShown is tracked for every opening; Shown reaches only the current request's caller.
        AdEvents.AdShown.track(loadCallback.owner.adConfig);
        if (loadCallback.owner.isCurrent(holder) && loadCallback.owner.callback != null) {
            AdMobRewardedAd.log("AdMob Rewarded ad opened : ad='" + loadCallback.owner + "'");
            loadCallback.owner.callback.onResult(AdTypes.AdResult.Shown, loadCallback.owner.adConfig);
        }
    }
}
