/*
 * Adapts one AdConfig ad unit to the AdSource contract. load() starts a new ChartboostRewarded,
 * and a RewardedAdListener feeds its events back into this object's fields and the caller's
 * AdCallback2. The fields chartboostAd, listener and callback mark which ad is current, and
 * isCurrent() lets timers and listeners ignore events from an ad that close() or a later load()
 * has replaced. Load and display timeouts run as TimeoutTimer instances that report an event and,
 * when they fire for the current ad, close this source and return ErrorCanRetry.
 */
package com.opera.max.ads.chartboost;

import com.opera.max.ads.AdConsentManager;
import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.AdTypes;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DelayedHandler;
import com.opera.max.util.DelayedTaskQueue;

public class RewardedAd implements AdTypes.AdSource {
    final AdTypes.AdConfig request;
    /**
     * Holds the delayed show task that RewardedAdListener schedules; close() clears it.
     */
    final DelayedTaskQueue handler = new DelayedTaskQueue();

    ChartboostRewarded chartboostAd;
    AdTypes.AdRequest listener;
    AdTypes.AdCallback2 callback;
    /**
     * Flags shared with RewardedAdListener to order its callbacks; both go back to false in
     * close().
     */
    boolean loaded;
    boolean shown;

    private TimeoutTimer loadTimeoutTimer;
    TimeoutTimer displayTimeoutTimer;

    RewardedAd(AdTypes.AdConfig request) {
        this.request = request;
    }

    enum Timeout {
        LoadingTimeout,
        DisplayTimeout;

        boolean isLoadingTimeout() {
            return this == LoadingTimeout;
        }
    }

    /**
     * Fires once after the given delay unless cancel() runs first.
     */
    class TimeoutTimer {
        private final Timeout timeout;
        private final DelayedHandler timer = new DelayedHandler() {
            @Override
            protected void runTask() {
                // The event is reported whether or not the ad is still current.
                if (timeout.isLoadingTimeout()) {
                    AdEvents.AdLoadTimeout.report(request);
                } else {
                    AdEvents.AdFailedToShow.report(request);
                }

                ChartboostRewarded ad;
                // This reads the timer's own chartboostAd, which cancel() sets to null, so a
                // cancelled timer whose task still runs does not close the source.
                if ((ad = chartboostAd) != null && isCurrent(ad)) {
                    if (timeout.isLoadingTimeout()) {
                        log("Chartboost Rewarded ad load timeout : ad='" + RewardedAd.this + "'");
                    } else {
                        log("Chartboost Rewarded ad display timeout : ad='" + RewardedAd.this + "'");
                    }
                    // close() nulls callback, so it is kept in a local first.
                    AdTypes.AdCallback2 cb = callback;
                    RewardedAd.this.close();
                    if (timeout.isLoadingTimeout()) {
                        cb.onResult(AdTypes.AdResult.ErrorCanRetry, request);
                    } else {
                        cb.onResult(AdTypes.AdResult.ErrorCanRetry, request);
                    }
                }
            }
        };
        private ChartboostRewarded chartboostAd;

        TimeoutTimer(Timeout timeout, ChartboostRewarded ad, long timeoutMs) {
            this.timeout = timeout;
            this.chartboostAd = ad;
            // Scheduling happens in the constructor, so a timer is live from the moment it is
            // built.
            this.timer.schedule(timeoutMs);
        }

        void cancel() {
            this.chartboostAd = null;
            this.timer.cancel();
        }
    }

    /**
     * Cancels and forgets the timer of the given kind; does nothing if none is running.
     */
    final void cancelTimeout(Timeout timeout) {
        if (timeout.isLoadingTimeout()) {
            if (loadTimeoutTimer != null) {
                loadTimeoutTimer.cancel();
                loadTimeoutTimer = null;
            }
        } else {
            if (displayTimeoutTimer != null) {
                displayTimeoutTimer.cancel();
                displayTimeoutTimer = null;
            }
        }
    }

    /**
     * True only when the given ad is the one this source holds and a request and callback are
     * still attached, that is, no close() has happened since it was created.
     */
    final boolean isCurrent(ChartboostRewarded ad) {
        return chartboostAd != null && chartboostAd == ad && listener != null && callback != null;
    }

    static void log(String msg) {
        AdManager.log(msg);
    }

    @Override
    public AdTypes.AdConfig getRequest() {
        return request;
    }

    @Override
    public void load(AdTypes.AdRequest request, AdTypes.AdCallback2 callback) {
        // Resetting first drops the previous ad and its timers, so a second load replaces the
        // first instead of running beside it.
        close();

        AdEvents.AdRequested.report(this.request);

        ChartboostRewarded ad = chartboostAd = new ChartboostRewarded(this.request.adUnitId);
        listener = request;
        this.callback = callback;

        // A result of zero or less means no load timeout is set, and the load waits on the SDK
        // alone.
        long loadTimeoutMs = AdTiming.getLoadTimeout(this.request.format, request.getTimeout());
        if (loadTimeoutMs > 0) {
            loadTimeoutTimer = new TimeoutTimer(Timeout.LoadingTimeout, ad, loadTimeoutMs);
        }

        // The listener captures this exact ad instance, which isCurrent() later compares against.
        ad.cache(new RewardedAdListener(this, ad));

        log("Chartboost Rewarded ad requested : ad='" + this + "'");
    }

    @Override
    public void close() {
        if (chartboostAd != null) {
            log("Chartboost Rewarded ad reset : ad='" + this + "'");

            chartboostAd.clear();
            chartboostAd = null;
        }
        listener = null;
        callback = null;
        loaded = false;
        shown = false;

        cancelTimeout(Timeout.LoadingTimeout);
        cancelTimeout(Timeout.DisplayTimeout);

        // Removes any pending show task so it cannot run after the reset.
        handler.setTask(null);
    }

    @Override
    public String toString() {
        boolean privacyShield = AdConsentManager.getInstance().getConsentStatus().isPersonalized();
        // Shown as "|IABTCF" when TCF is enabled, otherwise "|p" for personalized consent or
        // "|np".
        String privacyText = AdConsentManager.getInstance().getConsentStatus().isTcfEnabled() ? "|IABTCF" : (privacyShield ? "|p" : "|np");
        return request.type.name() + privacyText + "|" + request.placement + "|" + request.format.name() + "|" + request.adUnitId + "|" + chartboostAd;
    }
}
