/*
 * Wraps one Chartboost rewarded placement. cache() builds a fresh Rewarded ad whose SDK listener
 * turns show results, rewards, clicks and dismissals into calls on the Callback interface, and
 * show() displays the ad once the SDK reports it cached. The Callback reference is the state
 * shared between the two: clear() nulls it so the SDK listener stops forwarding, and cache()
 * clears before it starts so events of an earlier ad never reach the new callback. Show errors are
 * forwarded with a retry flag, while click errors are only logged.
 */
package com.opera.max.ads.chartboost;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import com.opera.max.ads.AdManager;

class ChartboostRewarded {
    private final String placement;
    private Rewarded rewarded;
    private Callback callback;

    ChartboostRewarded(String placement) {
        this.placement = placement;
    }

    /**
     * Maps the listed cache error codes to true and every other code to false.
     */
    private static boolean isCacheErrorFatal(CacheError error) {
        switch (error.getCode()) {
            case INTERNAL:
            case INTERNET_UNAVAILABLE:
            case NETWORK_FAILURE:
            case SESSION_NOT_STARTED:
            case SERVER_ERROR:
            case ASSET_DOWNLOAD_FAILURE:
            case BANNER_DISABLED:
            case BANNER_VIEW_IS_DETACHED:
                return true;

            default:
                return false;
        }
    }

    /**
     * Only INTERNAL counts as not retryable; a show error with any other code reaches onFailed
     * with retryable true.
     */
    private static boolean isShowErrorRetryable(ShowError error) {
        switch (error.getCode()) {
            case INTERNAL:
                return false;

            default:
                return true;
        }
    }

    /**
     * Dropping the callback reference is what silences the SDK listener below, since each of its
     * forwarding handlers checks for null before calling it.
     */
    void clear() {
        this.callback = null;
        this.rewarded = null;
    }

    void cache(Callback callback) {
        clear();

        this.callback = callback;
        this.rewarded = new Rewarded(placement, new RewardedCallback() {
            @Override
            public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
            }

            @Override
            public void onAdRequestedToShow(ShowEvent showEvent) {
            }

            @Override
            public void onAdShown(ShowEvent showEvent, ShowError showError){
                if (ChartboostRewarded.this.callback != null) {
                    if (showError == null) {
                        ChartboostRewarded.this.callback.onShown();
                    } else {
                        ShowError.Code code = showError.getCode();
                        // The code is passed as both its enum ordinal and its name, so the
                        // receiver gets a number for reporting and readable text for logs.
                        ChartboostRewarded.this.callback.onFailed(isShowErrorRetryable(showError), code.ordinal(), code.name());
                    }
                }
            }

            @Override
            public void onImpressionRecorded(ImpressionEvent impressionEvent) {

            }

            @Override
            public void onRewardEarned(RewardEvent rewardEvent) {
                if (ChartboostRewarded.this.callback != null) {
                    ChartboostRewarded.this.callback.onEarnedReward();
                }
            }

            @Override
            public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                if(ChartboostRewarded.this.callback != null) {
                    if (clickError == null) {
                        ChartboostRewarded.this.callback.onClicked();
                    } else {
                        // A failed click reaches no callback method; it is only written to the
                        // log.
                        AdManager.log("Chartboost Rewarded ad click FAILED : code=" + clickError.getCode().name()
                                + ", error='" + clickError + "'");
                    }
                }
            }

            @Override
            public void onAdDismiss(DismissEvent dismissEvent) {
                if (ChartboostRewarded.this.callback != null) {
                    ChartboostRewarded.this.callback.onDismissed();
                }
            }
        }, null);

        // The SDK is set up before the cache request is issued.
        AdManagerImpl.getInstance().ensureInitialized();
        rewarded.cache();
    }

    /**
     * Returns false without calling the SDK when nothing was cached yet or after clear(); the
     * caller treats false as a failure to show.
     */
    boolean show() {
        if ((rewarded != null) && rewarded.isCached()) {
            rewarded.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives the events of the ad started by one cache() call, forwarded only while it is still
     * the installed callback.
     */
    interface Callback {
        void onLoaded();
        void onFailed(boolean retryable, int code, String error);
        void onEarnedReward();
        void onShown();
        void onDismissed();
        void onClicked();
    }
}
