/*
 * Receives Facebook SDK callbacks for one RewardedVideoAd and turns them into AdResult
 * notifications on the owning FacebookRewardedAd's callback. Each handler first records an
 * AdEvents entry and then forwards only while the ad is still the owner's current one, so
 * callbacks from a closed or replaced ad are counted but otherwise ignored. For terminal outcomes
 * (load error, failed show, inactive request), the handler reads the callback, closes the owner
 * and then delivers the result.
 */
package com.opera.max.ads.facebook;

import app.ui.StringUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdTypes.AdCallback2;
import com.opera.max.ads.AdTypes.AdResult;
import com.opera.max.util.MainThread;

class RewardedAdListener implements RewardedVideoAdListener {
    final FacebookRewardedAd outer;
    final RewardedVideoAd rewardedAd;

    RewardedAdListener(final FacebookRewardedAd outer, RewardedVideoAd rewardedAd) {
        this.outer = outer;
        this.rewardedAd = rewardedAd;
    }

    /**
     * Static entry points that route directly to the private load and show-failure handlers.
     */
    public static void dispatchLoaded(final RewardedAdListener adListener,
            final RewardedVideoAd rewardedAd) {
        adListener.handleLoaded(rewardedAd);
    }

    public static void dispatchFailedToShow(final RewardedAdListener adListener,
            final RewardedVideoAd rewardedAd) {
        adListener.handleFailedToShow(rewardedAd);
    }

    private void handleLoaded(RewardedVideoAd rewardedVideoAd) {
        if (outer.isCurrentAd(rewardedVideoAd) && outer.request != null && outer.callback != null) {
            // If the request is no longer active, the ad is not shown; the owner is closed and a
            // retryable error is returned.
            if (outer.request.isActive()) {
                outer.callback.onResult(AdResult.Loaded, outer.config);

                // Checked again because the Loaded callback may have closed or reloaded the owner.
                if (outer.isCurrentAd(rewardedVideoAd) && outer.ad != null && !outer.ad.show()) {
                    // When show() returns false, the failure is handled on a later main-thread
                    // turn, where handleFailedToShow checks again that this ad is still current.
                    MainThread.get().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            handleFailedToShow(rewardedVideoAd);
                        }
                    });
                }
            } else {
                FacebookRewardedAd.logDebug(
                        "Facebook Rewarded ad failed to show (activity paused) : ad='" + outer + "'");
                AdCallback2 callback = outer.callback;
                outer.close();
                callback.onResult(AdResult.ErrorCanRetry, outer.config);
            }
        }
    }

    private void handleFailedToShow(RewardedVideoAd rewardedVideoAd) {
        // Recorded before the currency check, so a failed show from a stale ad is still counted.
        AdEvents.AdFailedToShow.report(outer.config);
        if (outer.isCurrentAd(rewardedVideoAd) && outer.callback != null) {
            FacebookRewardedAd.logDebug("Facebook Rewarded ad failed to show : ad='" + outer + "'");
            AdCallback2 callback = outer.callback;
            outer.close();
            callback.onResult(AdResult.ErrorCanRetry, outer.config);
        }
    }

    @Override
    public void onError(Ad ad, AdError error) {
        if (error != null) {
            // When an error object is present, its numeric SDK code is recorded as text.
            AdEvents.AdFailedToLoad.reportError(outer.config, StringUtils.intToString(error.getErrorCode()));
        } else {
            AdEvents.AdFailedToLoad.report(outer.config);
        }

        // Both checks are needed: isCurrentAd matches the owner to this listener's ad, and
        // isSameAd matches the ad the SDK passed in.
        if (outer.isCurrentAd(rewardedAd) && FacebookRewardedAd.isSameAd(rewardedAd, ad) && outer.callback != null) {
            FacebookRewardedAd.logDebug(
                    "Facebook Rewarded ad failed to load : " + FacebookErrors.describe(error)
                    + ", ad='"
                    + outer
                    + "'");
            AdCallback2 callback = outer.callback;
            outer.close();
            // For example, an error that FacebookErrors types as 1 yields ErrorCanRetry; any other
            // type yields Error.
            callback.onResult(FacebookRewardedAd.isRetryableError(error) ? AdResult.ErrorCanRetry : AdResult.Error,
                    outer.config);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
        AdEvents.AdClicked.report(outer.config);
        if (outer.isCurrentAd(rewardedAd) && FacebookRewardedAd.isSameAd(rewardedAd, ad) && outer.callback != null) {
            FacebookRewardedAd.logDebug("Facebook Rewarded ad clicked : ad='" + outer + "'");
            outer.callback.onResult(AdResult.Clicked, outer.config);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        AdEvents.AdShown.report(outer.config);
        if (outer.isCurrentAd(rewardedAd) && FacebookRewardedAd.isSameAd(rewardedAd, ad) && outer.callback != null) {
            FacebookRewardedAd.logDebug("Facebook Rewarded ad impression : ad='" + outer + "'");
            outer.callback.onResult(AdResult.Shown, outer.config);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        AdEvents.AdEarnedReward.report(outer.config);
        // No Ad argument arrives here, so only the owner's current ad is checked.
        if (outer.isCurrentAd(rewardedAd) && outer.callback != null) {
            FacebookRewardedAd.logDebug("Facebook Rewarded ad earned reward : ad='" + outer + "'");
            outer.callback.onResult(AdResult.EarnedReward, outer.config);
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        // Closing only logs; the owner stays open until close or the next loadAd.
        if (outer.isCurrentAd(rewardedAd)) {
            FacebookRewardedAd.logDebug("Facebook Rewarded ad closed : ad='" + outer + "'");
        }
    }
}
