/*
 * Handles one Facebook rewarded video request at a time. loadAd clears any earlier ad, creates a
 * new RewardedVideoAd, stores the request and callback, may start a load timer, and begins loading
 * with a RewardedAdListener bound to that ad. Results reach the caller through the stored
 * callback, either from the listener or from the timer. Both check isCurrentAd first, so events
 * from a closed or replaced ad are dropped. close resets all of this shared state, and loadAd
 * calls it itself before starting a new load.
 */
package com.opera.max.ads.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.opera.max.ads.AdConsentManager;
import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.AdTypes.AdCallback2;
import com.opera.max.ads.AdTypes.AdConfig;
import com.opera.max.ads.AdTypes.AdRequest;
import com.opera.max.ads.AdTypes.AdResult;
import com.opera.max.ads.AdTypes.AdSource;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DelayedTaskQueue;
import com.opera.max.util.LooperTask;

public class FacebookRewardedAd implements AdSource {
    private final DelayedTaskQueue taskQueue = new DelayedTaskQueue();
    final AdConfig config;
    RewardedVideoAd ad;
    AdRequest request;
    AdCallback2 callback;
    /**
     * Null when no load timeout applies, and again after close.
     */
    private LoadTimer timer;

    // Fails the request with a retryable error if the ad has not loaded within the given delay.
    private class LoadTimer {
        private final LooperTask timeoutTask = new LooperTask() {
            @Override
            protected void execute() {
                // The timeout event is reported even when the ad is no longer current; only the
                // callback is gated.
                AdEvents.AdLoadTimeout.report(config);
                if (ad != null && getOuter().isCurrentAd(ad)) {
                    logDebug("Facebook Rewarded ad load timeout : ad='" + FacebookRewardedAd.this + "'");
                    // The callback is read before close because close sets the field to null.
                    AdCallback2 callback = FacebookRewardedAd.this.callback;
                    FacebookRewardedAd.this.close();
                    callback.onResult(AdResult.ErrorCanRetry, config);
                }
            }
        };

        /**
         * This field shadows the outer ad; cancel sets it to null, so a late firing fails the null
         * check and does nothing.
         */
        private RewardedVideoAd ad;

        LoadTimer(RewardedVideoAd ad, long delay) {
            this.ad = ad;
            timeoutTask.schedule(delay);
        }

        void cancel() {
            ad = null;
            timeoutTask.cancel();
        }

        private FacebookRewardedAd getOuter() {
            return FacebookRewardedAd.this;
        }
    }

    FacebookRewardedAd(AdConfig config) {
        this.config = config;
    }

    @Override
    public AdConfig getConfig() {
        return config;
    }

    @Override
    public void loadAd(AdRequest request, AdCallback2 cb) {
        // Clears the earlier ad, request, callback and timer, so late events from them fail
        // isCurrentAd.
        close();

        AdEvents.AdRequested.report(config);
        ad = new RewardedVideoAd(request.getContext(), config.placementId);
        this.request = request;
        callback = cb;

        // A result of zero or less creates no timer, so no timeout is enforced for this load.
        long loadTimeo = AdTiming.getLoadTimeout(config.format, request.getTimeoutMode());
        if (loadTimeo > 0) {
            timer = new LoadTimer(ad, loadTimeo);
        }

        RewardedAdListener listener = new RewardedAdListener(this, ad);
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(listener).build());
        logDebug("Facebook Rewarded ad requested : ad='" + this + "'");
    }

    @Override
    public void close() {
        if (ad != null) {
            logDebug("Facebook Rewarded ad reset : ad='" + this + "'");
            ad.destroy();
            ad = null;
        }

        request = null;
        callback = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        taskQueue.removeTasks(null);
        return;
    }

    static boolean isRetryableError(AdError error) {
        // Only errors that FacebookErrors classifies as type 1 are retryable; any other type ends
        // as a plain Error in the listener.
        return (FacebookErrors.getErrorType(error) == 1);
    }

    static boolean isSameAd(RewardedVideoAd nativeAd, Ad other) {
        // Compares references; a null other never matches.
        if (other != null && nativeAd == other) {
            return true;
        }
        return false;
    }

    final boolean isCurrentAd(RewardedVideoAd rewardedAd) {
        // An ad is current only if this exact instance is still held and close has not cleared the
        // request or callback.
        if (ad == null || ad != rewardedAd || request == null || callback == null) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        boolean personalized = AdConsentManager.getInstance().getConsent().isPersonalized();
        String privacy;
        // IAB TCF takes precedence over the personalized flag. For example, TCF consent gives
        // "|IABTCF" whatever isPersonalized returns; otherwise the tag is "|p" or "|np".
        if (AdConsentManager.getInstance().getConsent().usesIabTcf()) {
            privacy = "|IABTCF";
        }
        else if (personalized) {
            privacy = "|p";
        }
        else {
            privacy = "|np";
        }

        return config.network.name() + privacy + "|" + config.slot + "|" + config.format.name() + "|" + config.placementId
                + "|" + ad;
    }

    static void logDebug(String message) {
        AdManager.log(message);
    }    
}
