/*
 * Loads one rewarded-interstitial ad at a time for a fixed AdConfig, with the same request
 * lifecycle as AdMobRewardedAd. load() closes the previous request, makes a new AdHolder token,
 * stores request and callback, arms an optional LoadTimeout and starts the load with an
 * InterstitialLoadCallback bound to that holder. Every later event is honoured only while
 * isCurrent still matches that holder. close() clears the token, the request, the callback, the
 * timeout and the delayed post-load task in one step.
 */
package com.opera.max.ads.google;

import android.os.BaseBundle;

import com.opera.max.ads.AdConsentManager;
import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.AdTypes;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DelayedTaskQueue;
import com.opera.max.util.LooperTask;

public class AdMobRewardedInterstitialAd implements AdTypes.AdSource {
    final AdTypes.AdConfig adConfig;

    /**
     * Reference token of the active load; null when nothing is in progress.
     */
    private AdHolder currentAd;

    AdTypes.AdRequest request;
    AdTypes.AdCallback2 callback;

    /**
     * Non-null only while a load is still waiting for its result.
     */
    LoadTimeout timeout;
    /**
     * Slot for the post-load task used when the request has a show delay.
     */
    final DelayedTaskQueue retryHandler = new DelayedTaskQueue();

    AdMobRewardedInterstitialAd(AdTypes.AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    /**
     * TestAdUnit mode swaps in a fixed test unit for both the request and the log text.
     */
    private String adUnitId() {
        if (AdManagerImpl.adUnitMode == AdManagerImpl.AdUnitMode.TestAdUnit) {
            return "ca-app-pub-3940256099942544/5354046379"; //test ad unit
        } else {
            return adConfig.adUnitId;
        }
    }

    /**
     * A holder counts only while it is the stored one and both request and callback are still set;
     * close() and a new load() end it.
     */
    final boolean isCurrent(AdHolder ad) {
        return currentAd != null && currentAd == ad && request != null && callback != null;
    }

    static void log(String message) {
        AdManager.log(message);
    }

    @Override
    public AdTypes.AdConfig getConfig() {
        return adConfig;
    }

    @Override
    public void load(AdTypes.AdRequest request, AdTypes.AdCallback2 callback) {
        // Resetting first makes the callbacks of any earlier load fail their holder check.
        close();

        AdEvents.AdRequested.track(adConfig);

        S1.f_2.a_2 builder = new S1.f_2.a_2();
        AdManagerImpl.applyRequestSettings(builder);
        AdManagerImpl.applyRequestExtras(builder);

        AdHolder myAd = new AdHolder();
        this.currentAd = myAd;

        this.request = request;
        this.callback = callback;

        // A non-positive timeout means no LoadTimeout and no HTTP timeout on the builder.
        long timeout = AdTiming.timeoutFor(adConfig.provider, request.getTimeoutPolicy());
        if (timeout > 0) {
            this.timeout = new LoadTimeout(myAd, timeout);

            // Set HTTP timeout to close to the global ad timeout
            int httpTimeout = Math.max((int)timeout - 2500, 5000);
            // Example: a 20000 ms load timeout gives an HTTP timeout of 17500; 4000 is raised to
            // the 5000 floor; 65000 yields 62500, which is not below 60000, so nothing is set.
            if (httpTimeout < 60_000) {
                builder.d(httpTimeout);
            }
        }

        // The new holder, request and callback are already stored, so even an immediate result
        // matches isCurrent.
        l2.a_2.c(request.getActivity(), adUnitId(),
                builder.c(), new InterstitialLoadCallback(this, myAd));

        log("AdMob Rewarded interstitial ad requested : ad='" + this + "'");
    }

    @Override
    public void close() {
        if (currentAd != null) {
            log("AdMob Rewarded interstitial ad reset : ad='" + this + "'");
            // The finished holder no longer references the loaded ad.
            currentAd.loadedAd = null;
            currentAd = null;
        }

        request = null;
        callback = null;

        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }

        // Drops any post-load task still queued.
        retryHandler.set(null);
    }

    @Override
    public String toString() {
        BaseBundle loadBundle = null;
        if (currentAd != null && currentAd.loadedAd != null) {
            loadBundle = currentAd.loadedAd.a();
        }

        String extraInfo = "";
        if (loadBundle != null && !loadBundle.isEmpty()) {
            extraInfo = "|" + loadBundle;
        }

        // Gives "null" when idle, or holder and loaded ad joined by "/".
        String idSuffix = "" + currentAd;
        if (currentAd != null) {
            idSuffix += "/" + currentAd.loadedAd;
        }

        String consentString;
        if (AdConsentManager.getInstance().getConsentStatus().isPersonalized()) {
            consentString = "|p";
        } else {
            consentString = "|np";
        }
        // Overrides the personalised or non-personalised mark whenever IAB TCF is in use.
        if (AdConsentManager.getInstance().getConsentStatus().usesIabTcf()) {
            consentString = "|IABTCF";
        }

        return adConfig.placement.name() + consentString + "|" + adConfig.tag + "|" + adConfig.provider.name() + "|" + adUnitId() + extraInfo + "|" + idSuffix;
    }

    /**
     * Constructible only inside this class, so each holder comes from one load().
     */
    static class AdHolder {
        private AdHolder() {
        }

        l2.a_2 loadedAd;
    }

    class LoadTimeout {
        private final LooperTask timer = new LooperTask() {
            @Override protected void runTask() {
                // Counted whether or not the load is still current.
                AdEvents.AdLoadTimeout.track(adConfig);
                // A cancelled timeout has ad set to null, so firing late is harmless.
                if (ad != null && owner().isCurrent(ad)) {
                    log("AdMob Rewarded interstitial ad load timeout : ad='" + AdMobRewardedInterstitialAd.this + "'");

                    // The callback is read before close() clears it, and the failure is reported
                    // after the reset.
                    AdTypes.AdCallback2 fail = callback;
                    AdMobRewardedInterstitialAd.this.close();
                    fail.onResult(AdTypes.AdResult.ErrorCanRetry, adConfig);
                }
            }
        };

        private AdHolder ad;

        LoadTimeout(AdHolder ad, long timeout) {
            this.ad = ad;
            this.timer.schedule(timeout);
        }

        void cancel() {
            ad = null;
            timer.cancel();
        }

        AdMobRewardedInterstitialAd owner() {
            return AdMobRewardedInterstitialAd.this;
        }
    }
}
