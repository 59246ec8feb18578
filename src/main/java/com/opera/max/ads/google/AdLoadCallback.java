/*
 * Receives the load results of one rewarded-ad request and turns them into AdResult callbacks on
 * the owning AdMobRewardedAd. Each instance carries the AdHolder made by the load() that created
 * it, and every handler checks owner.isCurrent with a holder first. Events from a request that was
 * closed or replaced are at most tracked and are never forwarded. On success, onAdLoaded stores
 * the ad, stops the load timeout, and runs or delays a LoadCompletionTask by the request's show
 * delay. onLoadedAd then reports Loaded, attaches the show and paid-event callbacks, and starts
 * the ad with the activity.
 */
package com.opera.max.ads.google;

import app.ui.StringUtils;

import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdTypes;
import com.opera.max.util.AdTiming;

class AdLoadCallback extends k2.d_2 {
    /**
     * Shared by every handler: its request, callback and adConfig are read on each event.
     */
    final AdMobRewardedAd owner;
    /**
     * The holder made by the load() that created this callback; comparing it through
     * owner.isCurrent drops results of requests that were closed or superseded.
     */
    final AdMobRewardedAd.AdHolder holder;

    AdLoadCallback(AdMobRewardedAd owner, AdMobRewardedAd.AdHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    // Static entry points used by the deferred task and listener classes
    public static void dispatchLoad(AdLoadCallback callback, AdMobRewardedAd.AdHolder ad, k2.c_2 loadedAd) {
        callback.onLoadedAd(ad, loadedAd);
    }

    public static void dispatchEarnedMoney(AdLoadCallback callback, AdMobRewardedAd.AdHolder ad, S1.h_2 valueMicros) {
        callback.onEarnedMoney(ad, valueMicros);
    }

    public static void dispatchEarnedReward(AdLoadCallback callback, AdMobRewardedAd.AdHolder ad, k2.b_2 rewardItem) {
        callback.onEarnedReward(ad, rewardItem);
    }

    /**
     * Only logs the reported value for the current request; no event is tracked and no result
     * reaches the caller.
     */
    private void onEarnedMoney(AdMobRewardedAd.AdHolder ad, S1.h_2 valueMicros) {
        if (owner.isCurrent(ad)) {
            String info = " value=" + valueMicros.c() + " " + valueMicros.a() + " (" + valueMicros.b() + "),";
            AdMobRewardedAd.log("AdMob Rewarded ad earned money :" + info + " ad='" + owner + "'");
        }
    }

    private void onEarnedReward(AdMobRewardedAd.AdHolder ad, k2.b_2 rewardItem) {
        // Tracked before the holder check, so a reward from a closed request still counts as an
        // event but is not reported.
        AdEvents.AdEarnedReward.track(owner.adConfig);
        if (owner.isCurrent(ad) && owner.callback != null) {
            AdMobRewardedAd.log("AdMob Rewarded ad earned reward : ad='" + owner + "'");
            owner.callback.onResult(AdTypes.AdResult.EarnedReward, owner.adConfig);
        }
    }

    /**
     * Runs once any show delay has passed, so the activity state is read now rather than at load
     * time.
     */
    private void onLoadedAd(AdMobRewardedAd.AdHolder ad, k2.c_2 loadedAd) {
        if (owner.isCurrent(ad) && owner.request != null && owner.callback != null) {
            if (owner.request.isActivityResumed()) {
                owner.callback.onResult(AdTypes.AdResult.Loaded, owner.adConfig);
                // onResult(Loaded) may close or reload the owner, so the holder is checked again
                // before anything is attached to the loaded ad.
                if (owner.isCurrent(ad) && owner.request != null) {
                    loadedAd.f(new PaidEventForwarder(this, ad));
                    loadedAd.d(new AdShowCallback(this, ad));
                    loadedAd.e(AdTiming.serverOptionsFor(owner.adConfig.provider));
                    loadedAd.g(owner.request.getActivity(), new LoaderCallbackForwarder(this, ad));
                }
            } else {
                AdMobRewardedAd.log("AdMob Rewarded ad failed to show (activity paused) : ad='" + owner + "'");
                // The callback is kept before close() clears owner.callback and is called
                // afterwards, so the owner is already reset when the caller hears of the failure.
                AdTypes.AdCallback2 fail = owner.callback;
                owner.close();
                fail.onResult(AdTypes.AdResult.ErrorCanRetry, owner.adConfig);
            }
        }
    }

    /**
     * Load failure: the error code is tracked for every failure, then a request that is still
     * current is closed and reported.
     */
    @Override
    public void a(S1.m_2 adError) {
        AdEvents.AdFailedToLoad.trackError(owner.adConfig, StringUtils.intToString(adError.a()));
        if (owner.isCurrent(holder) && owner.callback != null) {
            AdMobRewardedAd.log("AdMob Rewarded ad failed to load : " + GoogleNativeAd.describeAdError(adError) + ", ad='" + owner + "'");

            AdTypes.AdCallback2 fail = owner.callback;
            owner.close();

            // Only reason 1 from mapErrorToReason gives ErrorCanRetry; any other value, such as 0
            // or 3, gives Error.
            int code = GoogleNativeAd.mapErrorToReason(adError);
            fail.onResult(
                    code == 1 ? AdTypes.AdResult.ErrorCanRetry : AdTypes.AdResult.Error,
                    owner.adConfig
            );
        }
    }

    /**
     * The result is cast to k2.c_2; an object of any other type would throw ClassCastException
     * here.
     */
    @Override
    public void b(Object ad) {
        onAdLoaded((k2.c_2) ad);
    }

    /**
     * AdLoaded is tracked for every load, current or not; only a current one is stored and
     * continued.
     */
    public void onAdLoaded(k2.c_2 loadedAd) {
        AdEvents.AdLoaded.track(owner.adConfig);
        if (owner.isCurrent(holder) && owner.request != null) {
            // Stored so the owner's toString can show it and close() can release it.
            holder.loadedAd = loadedAd;

            AdMobRewardedAd.log("AdMob Rewarded ad loaded : ad='" + owner + "'");

            // The load has finished, so the timeout is cancelled; left armed, it would close this
            // request and report ErrorCanRetry after a successful load.
            if (owner.timeout != null) {
                owner.timeout.cancel();
                owner.timeout = null;
            }

            Runnable postLoadTask = new LoadCompletionTask(this, holder, loadedAd);

            // A show delay of 0 or less runs the completion task at once on this thread. A
            // positive delay, say 1500, queues the task in retryHandler instead, and close()
            // resets that slot.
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
