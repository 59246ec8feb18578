/*
 * Turns callbacks of one ChartboostRewarded into AdEvents reports and AdResult calls on the owning
 * RewardedAd's callback. In most callbacks the event is reported first, then the handler returns
 * unless its ad is still current, so stale ads still count in statistics but do not drive the
 * caller. The loaded and shown flags on RewardedAd order the flow: reward, click and dismiss
 * handlers require shown, and onShown requires loaded. After a load, handleShowWhenReady reports
 * Loaded, shows the ad and arms a display timeout that onShown cancels; dismissal and failures of
 * the current ad end in RewardedAd.close().
 */
package com.opera.max.ads.chartboost;

import app.ui.StringUtils;

import com.opera.max.ads.AdEvents;
import com.opera.max.ads.AdTypes;
import com.opera.max.util.MainThread;

/**
 * Receives the Chartboost callbacks of one ad and forwards them to the owning RewardedAd
 * as long as that ad is still the current one.
 */
class RewardedAdListener implements ChartboostRewarded.Callback {
    final RewardedAd rewardedAd;
    final ChartboostRewarded chartboostAd;

    RewardedAdListener(RewardedAd rewardedAd, ChartboostRewarded chartboostAd) {
        this.rewardedAd = rewardedAd;
        this.chartboostAd = chartboostAd;
    }

    /**
     * Checks that the host can still show, reports Loaded, then asks the SDK to show; if canShow()
     * is false the source is closed and ErrorCanRetry is returned instead of Loaded.
     */
    private void handleShowWhenReady(ChartboostRewarded ad) {
        if (!rewardedAd.isCurrent(ad) || rewardedAd.listener == null || rewardedAd.callback == null || rewardedAd.chartboostAd == null) return;

        if (!rewardedAd.listener.canShow()) {
            RewardedAd.log("Chartboost Rewarded ad failed to show (activity paused) : ad='" + rewardedAd + "'");
            AdTypes.AdCallback2 cb = rewardedAd.callback;
            rewardedAd.close();
            cb.onResult(AdTypes.AdResult.ErrorCanRetry, rewardedAd.request);
            return;
        }

        rewardedAd.callback.onResult(AdTypes.AdResult.Loaded, rewardedAd.request);

        // The Loaded callback may close or reload the source, so currency is checked again before
        // showing.
        if (!rewardedAd.isCurrent(ad) || rewardedAd.chartboostAd == null) return;

        if (!rewardedAd.chartboostAd.show()) {
            // Posting the failure to the main thread runs it after the current call returns rather
            // than inside it.
            MainThread.getInstance().getHandler().post(() -> handleFailedToShow(ad));
        } else {
            // The display timeout is fixed at 45000 ms, giving onShown 45 seconds to arrive before
            // the timer closes the source with ErrorCanRetry.
            rewardedAd.displayTimeoutTimer = rewardedAd.new TimeoutTimer(RewardedAd.Timeout.DisplayTimeout, ad, 45000L);
        }
    }

    private void handleFailedToShow(ChartboostRewarded ad) {
        AdEvents.AdFailedToShow.report(rewardedAd.request);

        // The failure is reported even for a stale ad, but only the current one is closed.
        if (!rewardedAd.isCurrent(ad)) return;

        if (rewardedAd.callback != null) {
            RewardedAd.log("Chartboost Rewarded ad failed to show : ad='" + rewardedAd + "'");

            AdTypes.AdCallback2 cb = rewardedAd.callback;
            rewardedAd.close();
            cb.onResult(AdTypes.AdResult.ErrorCanRetry, rewardedAd.request);
        }
    }

    @Override
    public void onLoaded() {
        // Only the current ad checks and sets the shared flag, so a stale ad cannot mark the
        // current one loaded.
        if (rewardedAd.loaded && rewardedAd.isCurrent(chartboostAd)) {
            RewardedAd.log("Chartboost Rewarded ad DUPLICATE callback : onAdLoaded(), ad='" + rewardedAd + "'");
            return;
        }
        if (rewardedAd.isCurrent(chartboostAd)) rewardedAd.loaded = true;

        AdEvents.AdLoaded.report(rewardedAd.request);

        if (!rewardedAd.isCurrent(chartboostAd) || rewardedAd.listener == null) return;

        RewardedAd.log("Chartboost Rewarded ad loaded : ad='" + rewardedAd + "'");

        // The load timeout is cancelled only here, once the current ad has loaded.
        rewardedAd.cancelTimeout(RewardedAd.Timeout.LoadingTimeout);

        final ChartboostRewarded ad = chartboostAd;
        final Runnable showWhenReady = () -> handleShowWhenReady(ad);

        // A delay above zero defers showing through the source's task queue, so close() can still
        // cancel it; zero or less shows at once.
        long visibilityCheckMs = rewardedAd.listener.getShowDelay();
        if (visibilityCheckMs <= 0) {
            showWhenReady.run();
        } else {
            rewardedAd.handler.setTask(showWhenReady);
            rewardedAd.handler.schedule(visibilityCheckMs);
        }
    }

    @Override
    public void onFailed(boolean retryable, int code, String error) {
        // A failure after loading is accepted only while a display timeout is running, meaning a
        // show is in progress; otherwise it is logged and dropped.
        if (rewardedAd.loaded && rewardedAd.displayTimeoutTimer == null) {
            RewardedAd.log("Chartboost Rewarded ad OUT-OF-SYNC callback : onAdFailedToLoad() after onAdLoaded(), ad='" + rewardedAd + "'");
            return;
        }

        // The loaded flag decides which metric the error counts against: failed to show when set,
        // failed to load otherwise.
        if (rewardedAd.loaded) {
            AdEvents.AdFailedToShow.reportError(rewardedAd.request, StringUtils.intToString(code));
        } else {
            AdEvents.AdFailedToLoad.reportError(rewardedAd.request, StringUtils.intToString(code));
        }

        if (!rewardedAd.isCurrent(chartboostAd) || rewardedAd.callback == null) return;

        RewardedAd.log("Chartboost Rewarded ad failed to " + (rewardedAd.loaded ? "show : " : "load : ") + (StringUtils.isEmpty(error) ? "?" : error) + ", ad='" + rewardedAd + "'");

        AdTypes.AdCallback2 cb = rewardedAd.callback;
        // close() resets the loaded flag, so remember it first
        boolean wasLoaded = rewardedAd.loaded;
        rewardedAd.close();
        // Example: an INTERNAL show error arrives with retryable false, but wasLoaded is true, so
        // the result is ErrorCanRetry; Error is returned only for a non-retryable failure before
        // loading.
        cb.onResult(wasLoaded || retryable ? AdTypes.AdResult.ErrorCanRetry : AdTypes.AdResult.Error, rewardedAd.request);
    }

    @Override
    public void onClicked() {
        // Clicks count only after an impression; earlier ones are logged and not reported.
        if (!rewardedAd.shown) {
            RewardedAd.log("Chartboost Rewarded ad OUT-OF-SYNC callback : onAdClicked() before onAdDisplayed(), ad='" + rewardedAd + "'");
            return;
        }
        AdEvents.AdClicked.report(rewardedAd.request);

        if (!rewardedAd.isCurrent(chartboostAd) || rewardedAd.callback == null) return;

        RewardedAd.log("Chartboost Rewarded ad clicked : ad='" + rewardedAd + "'");

        rewardedAd.callback.onResult(AdTypes.AdResult.Clicked, rewardedAd.request);
    }

    @Override
    public void onShown() {
        // The impression is accepted once per load, after loaded and before shown; shown is set
        // before the currency check, so duplicates are caught even for a stale ad.
        if (!rewardedAd.loaded) {
            RewardedAd.log("Chartboost Rewarded ad OUT-OF-SYNC callback : onAdDisplayed() before onAdLoaded(), ad='" + rewardedAd + "'");
            return;
        }
        if (rewardedAd.shown) {
            RewardedAd.log("Chartboost Rewarded ad DUPLICATE callback : onAdDisplayed(), ad='" + rewardedAd + "'");
            return;
        }
        rewardedAd.shown = true;
        AdEvents.AdShown.report(rewardedAd.request);

        if (!rewardedAd.isCurrent(chartboostAd) || rewardedAd.callback == null) return;

        RewardedAd.log("Chartboost Rewarded ad impression : ad='" + rewardedAd + "'");

        // Cancelling here stops the 45-second display timer from closing an ad that did appear.
        rewardedAd.cancelTimeout(RewardedAd.Timeout.DisplayTimeout);

        rewardedAd.callback.onResult(AdTypes.AdResult.Shown, rewardedAd.request);
    }

    @Override
    public void onEarnedReward() {
        if (!rewardedAd.shown) {
            RewardedAd.log("Chartboost Rewarded ad OUT-OF-SYNC callback : onAdEarnedReward() before onAdDisplayed(), ad='" + rewardedAd + "'");
            return;
        }
        AdEvents.AdEarnedReward.report(rewardedAd.request);

        if (!rewardedAd.isCurrent(chartboostAd) || rewardedAd.callback == null) return;

        RewardedAd.log("Chartboost Rewarded ad earned reward : ad='" + rewardedAd + "'");

        rewardedAd.callback.onResult(AdTypes.AdResult.EarnedReward, rewardedAd.request);
    }

    @Override
    public void onDismissed() {
        if (!rewardedAd.shown) {
            RewardedAd.log("Chartboost Rewarded ad OUT-OF-SYNC callback : onAdClosed() before onAdDisplayed(), ad='" + rewardedAd + "'");
            return;
        }
        // Dismissal of a stale ad is ignored; for the current ad, close() resets flags, timers and
        // the callback, and no AdResult is sent for it.
        if (!rewardedAd.isCurrent(chartboostAd)) return;

        RewardedAd.log("Chartboost Rewarded ad closed : ad='" + rewardedAd + "'");

        rewardedAd.close();
    }
}
