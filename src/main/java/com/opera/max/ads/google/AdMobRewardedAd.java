/*
 * An AdSource that loads one rewarded ad at a time for a fixed AdConfig and reports results
 * through the caller's AdCallback2. load() resets any earlier request, makes a fresh AdHolder as
 * the token of this attempt, stores request and callback, and arms a LoadTimeout. It then starts
 * the load with an AdLoadCallback bound to that holder. The callbacks, the timeout and the delayed
 * task all pass their holder to isCurrent, so once close() or a later load() clears or replaces
 * it, their late events are ignored. close() resets the holder, request, callback, timeout and
 * queued task together.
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

public class AdMobRewardedAd implements AdTypes.AdSource {
    final AdTypes.AdConfig adConfig;

    /**
     * Token of the live request, compared by reference only; null when idle.
     */
    private AdHolder currentAd;

    /**
     * Set by load() and cleared by close(); handlers still null-check them because close() can run
     * between two events.
     */
    AdTypes.AdRequest request;
    AdTypes.AdCallback2 callback;

    /**
     * Pending load timeout; null when none was configured or once the ad has loaded or the source
     * was closed.
     */
    LoadTimeout timeout;
    /**
     * Holds the post-load task when the request asks for a show delay; close() empties it.
     */
    final DelayedTaskQueue retryHandler = new DelayedTaskQueue();

    AdMobRewardedAd(AdTypes.AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    /**
     * Codes 0 to 4 get a fixed label; any other value is printed as its number, so 7 gives "7".
     */
    private static String describeErrorCode(S1.a_2 adError) {
        int code = adError.a();
        switch (code) {
            case 0:
                return "Internal error";
            case 1:
                return "Ad reused";
            case 2:
                return "Ad not ready";
            case 3:
                return "App not foreground";
            case 4:
                return "Mediation show error";
            default:
                return String.valueOf(code);
        }
    }

    /**
     * In TestAdUnit mode a fixed test unit replaces the configured id, both for the request and in
     * toString.
     */
    private String adUnitId() {
        if (AdManagerImpl.adUnitMode == AdManagerImpl.AdUnitMode.TestAdUnit) {
            return "ca-app-pub-3940256099942544/5224354917"; //test ad unit
        } else {
            return adConfig.adUnitId;
        }
    }

    /**
     * True only for the exact holder of the live request while request and callback are both set.
     * After close() every holder fails, and after a new load() the previous holder fails.
     */
    final boolean isCurrent(AdHolder ad) {
        return currentAd != null && currentAd == ad && request != null && callback != null;
    }

    static void log(String message) {
        AdManager.log(message);
    }

    /**
     * Accepts null and is shared with the interstitial show callback to describe show failures.
     */
    static String describeError(S1.a_2 adError) {
        if (adError == null) {
            return "AdError is null";
        }
        return "error='" + describeErrorCode(adError) + "'" +
                ", domain='" + adError.b() + "'" +
                ", message='" + adError.c() + "'";
    }

    @Override
    public AdTypes.AdConfig getConfig() {
        return adConfig;
    }

    @Override
    public void load(AdTypes.AdRequest request, AdTypes.AdCallback2 callback) {
        // Closing first gives the new request a new holder, so every callback of the previous one
        // stops at its isCurrent check.
        close();

        AdEvents.AdRequested.track(adConfig);

        S1.f_2.a_2 builder = new S1.f_2.a_2();
        AdManagerImpl.applyRequestSettings(builder);
        AdManagerImpl.applyRequestExtras(builder);

        AdHolder myAd = new AdHolder();
        this.currentAd = myAd;

        this.request = request;
        this.callback = callback;

        // A timeout of 0 or less arms no LoadTimeout and leaves the builder's HTTP timeout unset.
        long timeout = AdTiming.timeoutFor(adConfig.provider, request.getTimeoutPolicy());
        if (timeout > 0) {
            this.timeout = new LoadTimeout(myAd, timeout);

            // Set HTTP timeout to close to the global ad timeout
            int httpTimeout = Math.max((int)timeout - 2500, 5000);
            // The HTTP timeout is the load timeout minus 2500 ms, at least 5000 ms, and is applied
            // only below 60000 ms. So 30000 gives 27500, 6000 gives 5000, and 70000 gives 67500,
            // which sets nothing.
            if (httpTimeout < 60_000) {
                builder.d(httpTimeout);
            }
        }

        // All state above is set before the load starts, so even a callback that arrives at once
        // passes isCurrent.
        k2.c_2.c(request.getActivity(), adUnitId(),
                builder.c(), new AdLoadCallback(this, myAd));

        log("AdMob Rewarded ad requested : ad='" + this + "'");
    }

    @Override
    public void close() {
        if (currentAd != null) {
            log("AdMob Rewarded ad reset : ad='" + this + "'");
            // The old holder stops referencing the loaded ad before it is dropped.
            currentAd.loadedAd = null;
            currentAd = null;
        }

        request = null;
        callback = null;

        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }

        // Empties the delayed-task slot so no post-load task stays queued for a closed request.
        retryHandler.set(null);
    }

    @Override
    public String toString() {
        // Builds a log line of the form placement|consent|tag|provider|unit[|bundle]|holder/ad,
        // adding the bundle only when it is non-empty.
        BaseBundle loadBundle = null;
        if (currentAd != null && currentAd.loadedAd != null) {
            loadBundle = currentAd.loadedAd.a();
        }

        String extraInfo = "";
        if (loadBundle != null && !loadBundle.isEmpty()) {
            extraInfo = "|" + loadBundle;
        }

        // With no request this is just "null", without the "/ad" part.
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
        // The IABTCF mark takes precedence over the p/np mark chosen above.
        if (AdConsentManager.getInstance().getConsentStatus().usesIabTcf()) {
            consentString = "|IABTCF";
        }

        return adConfig.placement.name() + consentString + "|" + adConfig.tag + "|" + adConfig.provider.name() + "|" + adUnitId() + extraInfo + "|" + idSuffix;
    }

    /**
     * The private constructor limits creation to this class, so each holder comes from one load()
     * call.
     */
    static class AdHolder {
        private AdHolder() {
        }

        k2.c_2 loadedAd;
    }

    /**
     * An inner class, so the timer can read the owner's callback and close the owner directly.
     */
    class LoadTimeout {
        private final LooperTask timer = new LooperTask() {
            @Override protected void runTask() {
                // Tracked even when the request is no longer current.
                AdEvents.AdLoadTimeout.track(adConfig);
                // cancel() nulls ad, so a timer that still fires after being cancelled does
                // nothing.
                if (ad != null && owner().isCurrent(ad)) {
                    log("AdMob Rewarded ad load timeout : ad='" + AdMobRewardedAd.this + "'");

                    // Kept before close() clears the field, then called with ErrorCanRetry once
                    // the owner is reset.
                    AdTypes.AdCallback2 fail = callback;
                    AdMobRewardedAd.this.close();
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

        AdMobRewardedAd owner() {
            return AdMobRewardedAd.this;
        }
    }
}
