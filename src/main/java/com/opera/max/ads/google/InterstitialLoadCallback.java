/*
 * Receives the load results of one rewarded-interstitial request for AdMobRewardedInterstitialAd
 * and turns them into AdResult callbacks. Load success stores the ad, cancels the timeout and runs
 * a DeferredLoadRunnable at once or after the request's show delay. That task returns through
 * dispatchLoad to onLoadedAd, which reports Loaded and attaches InterstitialShowCallback and
 * EarnedMoneyListener before passing EarnedRewardListener with the activity. Those listeners come
 * back through the static dispatch methods, and each handler checks owner.isCurrent with its
 * holder before acting.
 */
package com.opera.max.ads.google;

import app.ui.StringUtils;

import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdTypes;
import com.opera.max.util.AdTiming;

class InterstitialLoadCallback extends l2.b_2 {
    final AdMobRewardedInterstitialAd owner;
    /**
     * Token of the load that created this callback; every handler compares it, or the holder
     * passed in, with the owner's current one.
     */
    final AdMobRewardedInterstitialAd.AdHolder holder;

    InterstitialLoadCallback(AdMobRewardedInterstitialAd owner, AdMobRewardedInterstitialAd.AdHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    // Static entry points used by the deferred task and listener classes
    public static void dispatchEarnedReward(InterstitialLoadCallback callback, AdMobRewardedInterstitialAd.AdHolder ad, k2.b_2 rewardItem) {
        callback.onEarnedReward(ad, rewardItem);
    }

    public static void dispatchEarnedMoney(InterstitialLoadCallback callback, AdMobRewardedInterstitialAd.AdHolder ad, S1.h_2 valueMicros) {
        callback.onEarnedMoney(ad, valueMicros);
    }

    public static void dispatchLoad(InterstitialLoadCallback callback, AdMobRewardedInterstitialAd.AdHolder ad, l2.a_2 loadedAd) {
        callback.onLoadedAd(ad, loadedAd);
    }

    /**
     * Logs the value only for the current request; nothing is tracked or reported.
     */
    private void onEarnedMoney(AdMobRewardedInterstitialAd.AdHolder ad, S1.h_2 valueMicros) {
        if (owner.isCurrent(ad)) {
            String info = " value=" + valueMicros.c() + " " + valueMicros.a() + " (" + valueMicros.b() + "),";
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad earned money :" + info + " ad='" + owner + "'");
        }
    }

    private void onEarnedReward(AdMobRewardedInterstitialAd.AdHolder ad, k2.b_2 rewardItem) {
        // Tracked before the holder check, so a reward from a closed request still counts as an
        // event.
        AdEvents.AdEarnedReward.track(owner.adConfig);
        if (owner.isCurrent(ad) && owner.callback != null) {
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad earned reward : ad='" + owner + "'");
            owner.callback.onResult(AdTypes.AdResult.EarnedReward, owner.adConfig);
        }
    }

    /**
     * Called after any show delay, so whether the activity is resumed is decided now rather than
     * at load time.
     */
    private void onLoadedAd(AdMobRewardedInterstitialAd.AdHolder ad, l2.a_2 loadedAd) {
        if (owner.isCurrent(ad) && owner.request != null && owner.callback != null) {
            if (owner.request.isActivityResumed()) {
                owner.callback.onResult(AdTypes.AdResult.Loaded, owner.adConfig);
                // Checked again because the Loaded callback may have closed or restarted the
                // owner.
                if (owner.isCurrent(ad) && owner.request != null) {
                    loadedAd.d(new InterstitialShowCallback(this, ad));
                    loadedAd.f(new EarnedMoneyListener(this, ad));
                    loadedAd.e(AdTiming.serverOptionsFor(owner.adConfig.provider));
                    loadedAd.g(owner.request.getActivity(), new EarnedRewardListener(this, ad));
                }
            } else {
                AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad failed to show (activity paused) : ad='" + owner + "'");
                // Saved before close() clears it; the caller gets ErrorCanRetry only after the
                // owner is reset.
                AdTypes.AdCallback2 fail = owner.callback;
                owner.close();
                fail.onResult(AdTypes.AdResult.ErrorCanRetry, owner.adConfig);
            }
        }
    }

    /**
     * Load failure: every error code is tracked, and only a still-current request is closed and
     * reported.
     */
    @Override
    public void a(S1.m_2 adError) {
        AdEvents.AdFailedToLoad.trackError(owner.adConfig, StringUtils.intToString(adError.a()));
        if (owner.isCurrent(holder) && owner.callback != null) {
            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad failed to load : " + GoogleNativeAd.describeAdError(adError) + ", ad='" + owner + "'");

            AdTypes.AdCallback2 fail = owner.callback;
            owner.close();

            // A reason of exactly 1 becomes ErrorCanRetry; every other reason, such as 2, becomes
            // Error.
            int code = GoogleNativeAd.mapErrorToReason(adError);
            fail.onResult(
                    code == 1 ? AdTypes.AdResult.ErrorCanRetry : AdTypes.AdResult.Error,
                    owner.adConfig
            );
        }
    }

    /**
     * The result is cast to l2.a_2; any other runtime type throws ClassCastException.
     */
    @Override
    public void b(Object ad) {
        onAdLoaded((l2.a_2) ad);
    }

    public void onAdLoaded(l2.a_2 loadedAd) {
        // Tracked for every load; stale loads stop after this.
        AdEvents.AdLoaded.track(owner.adConfig);
        if (owner.isCurrent(holder) && owner.request != null) {
            // Kept on the holder for the owner's toString and released by close().
            holder.loadedAd = loadedAd;

            AdMobRewardedInterstitialAd.log("AdMob Rewarded interstitial ad loaded : ad='" + owner + "'");

            // Cancelled so a finished load is not later closed by the timeout and reported as
            // ErrorCanRetry.
            if (owner.timeout != null) {
                owner.timeout.cancel();
                owner.timeout = null;
            }

            Runnable postLoadTask = new DeferredLoadRunnable(this, holder, loadedAd);

            // Zero or a negative value runs the task on this thread; a positive value, say 2000,
            // queues it in retryHandler, which close() clears.
            long timeout = owner.request.getShowDelay();
            if (timeout <= 0) {
                postLoadTask.run();
            } else {
                owner.retryHandler.set(postLoadTask);
                owner.retryHandler.schedule(timeout);
            }
        }
    }
}
