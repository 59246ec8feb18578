/*
 * Wraps a Chartboost Banner as a NativeAd. The constructor creates the banner and starts caching
 * it; registerView later places it in a host view and shows it. onAdShown and onAdClicked then
 * move a private AdState forward and report to the manager, the listener, the revenue tracker and
 * analytics. Two LooperTask timeouts bound the caching and showing phases. Once the ad is shown, a
 * ViewabilityTimer, fed by window-visibility changes of the VisibilityAwareLayout built in
 * createView, counts visible time and calls doAutoRefresh, which recaches the same banner until
 * the refresh limit is reached; unregisterView and destroy tear the banner down.
 */
package com.opera.max.ads.chartboost;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.opera.max.BoostApplication;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.AdSettings.AdPlacement;
import com.opera.max.ads.NativeAd;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.LooperTask;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import com.opera.max.util.FeatureFlags;

import java.util.Objects;
import java.util.UUID;

public class ChartboostAd implements BannerCallback, NativeAd {

    /**
     * Receives the load-failure, show-failure, displayed, clicked and released notifications for
     * this ad.
     */
    private final AdManagerImpl.AdManagerContext manager;
    private final AdPlacement placement;
    /**
     * Timing settings read once at construction: refresh interval, maximum refresh count, expiry
     * time, hidden-reset delay and minimum visible time.
     */
    private final AdTiming.AdTimingConfig config;
    /**
     * Set to showing on a successful show and back to not showing whenever the banner is detached;
     * counts successful clicks.
     */
    private final AdManagerImpl.RevenueTracker metrics;
    /**
     * Acts only if the ad is still Caching with a live banner: it logs a TIMEOUT load error,
     * invalidates and detaches via destroy, then reports the load failure for this placement's
     * unit to the manager with 2 as the second argument.
     */
    private final LooperTask cacheTimeout = new LooperTask() {
        @Override
        protected void runTask() {
            if (banner != null && state == AdState.Caching) {
                if (AdManager.debugLogging) {
                    logMessage("cacheTimeout : ad='" + ChartboostAd.this + "'");
                }
                reportError(AnalyticsEvent.AD_LOAD_ERROR, "TIMEOUT");
                ChartboostAd.this.destroy();
                manager.onAdLoadFailed(placement.unit, 2);
            }
        }
    };
    /**
     * Acts only if no show result has arrived, that is, the state is still Showing. A timed-out
     * auto-refresh show is not sent to analytics, but the ad is invalidated and the manager is
     * told of the failure either way.
     */
    private final LooperTask showTimeout = new LooperTask() {
        @Override
        protected void runTask() {
            if (banner != null && state == AdState.Showing) {
                AdState autoRefreshState = ChartboostAd.this.autoRefreshState;
                boolean isAutoRefresh = autoRefreshState == AdState.Showing;
                ChartboostAd.this.autoRefreshState = null;
                if (AdManager.debugLogging) {
                    String logAdText = isAutoRefresh ? " auto-refresh" : "";
                    logMessage("showTimeout :" + logAdText + " ad='" + ChartboostAd.this + "'");
                }
                if (!isAutoRefresh) {
                    reportError(AnalyticsEvent.AD_SHOW_ERROR, "TIMEOUT");
                }
                state = AdState.Invalidated;
                manager.onAdShowFailed(ChartboostAd.this);
            }
        }
    };
    /**
     * Null once detached; most methods and callbacks return early when it is null.
     */
    private Banner banner;
    /**
     * Set by registerView and cleared by unregisterView; while it is set, destroy leaves the
     * banner attached.
     */
    private View hostView;
    private NativeAdListener listener;
    private AdState state;
    private ViewabilityTimer visibilityTracker;
    /**
     * Only counts refresh caches started, for debug messages.
     */
    private int autoRefreshScheduled;
    /**
     * Compared against config.maxRefreshCount to decide whether another refresh is allowed.
     */
    private int autoRefreshCount;
    /**
     * Non-null while a refresh is under way, which blocks a second refresh; the value Showing
     * marks the current show as a refresh so that analytics are suppressed.
     */
    private AdState autoRefreshState;
    /**
     * Reset to 0 in registerView; shouldRetry allows values 0 and 1, so a show is retried at most
     * twice.
     */
    private int retryCount;
    /**
     * Random per-instance identity used by equals, hashCode and toString.
     */
    private String key;

    /**
     * Compact slot formats get a STANDARD banner and all other formats get MEDIUM. The state is
     * set to Caching and the cache timeout is armed before banner.cache(), so the timeout covers
     * the whole load. A timeout of zero or less disables the timeout.
     */
    ChartboostAd(AdManagerImpl.AdManagerContext manager, AdPlacement placement) {
        this.manager = manager;
        this.placement = placement;
        this.config = AdTiming.getConfig();
        this.metrics = new AdManagerImpl.RevenueTracker(manager.getSlot().format, manager.getStats());
        this.key = UUID.randomUUID().toString();

        String location = placement.unit.placementId;
        Banner.BannerSize size = manager.getSlot().format.isCompact() ? Banner.BannerSize.STANDARD : Banner.BannerSize.MEDIUM;
        this.banner = new Banner(BoostApplication.getAppContext(), location, size, this, null);
        reportEvent(AnalyticsEvent.AD_LOAD_REQUEST);
        this.state = AdState.Caching;

        long cacheTimeout = AdTiming.getCacheTimeout();
        if (cacheTimeout > 0) {
            this.cacheTimeout.schedule(cacheTimeout);
        }

        banner.cache();
    }

    /**
     * Static entry point used by the viewability listener lambda that registerView creates.
     */
    public static void triggerAutoRefresh(ChartboostAd ad) {
        ad.doAutoRefresh();
    }

    /**
     * Root view that reports a change to its listener only when window visibility switches between
     * VISIBLE and any other value, so a switch from INVISIBLE to GONE is not reported.
     */
    static class VisibilityAwareLayout extends FrameLayout {
        private boolean visible;
        private VisibilityListener visibilityListener;

        VisibilityAwareLayout(Context context) {
            super(context);
        }

        private static boolean isVisibilityState(int visibility) {
            return visibility == View.VISIBLE;
        }

        boolean isVisible() {
            return visible;
        }

        void setListener(VisibilityListener listener) {
            this.visibilityListener = listener;
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            boolean nowVisible = isVisibilityState(visibility);
            if (this.visible != nowVisible) {
                this.visible = nowVisible;
                VisibilityListener listener = this.visibilityListener;
                if (listener != null) {
                    listener.onVisibilityChanged();
                }
            }
        }

        interface VisibilityListener {
            void onVisibilityChanged();
        }
    }

    /**
     * Accumulates the time the ad view is visible and fires onViewable after refreshInterval of
     * visible time, then starts counting again. For example, with refreshInterval 30000 ms: the ad
     * is visible for 10000 ms, so elapsed becomes 10000; if the view reappears soon enough, the
     * timer is scheduled for the remaining 20000 ms.
     */
    static class ViewabilityTimer {
        private final AdTiming.AdTimingConfig config;
        private final LooperTask timer = new LooperTask() {
            @Override
            protected void runTask() {
                // The timer is cancelled whenever the view is hidden, so this check guards against
                // a stale run.
                if (visible) {
                    fireViewable();
                }
            }
        };
        private ViewableListener listener;
        private VisibilityAwareLayout view;
        private boolean visible;
        private long visibleSince;
        private long elapsed;
        private long lastHidden;
        private boolean started;

        private ViewabilityTimer(View view, ViewableListener listener, AdTiming.AdTimingConfig config) {
            this.listener = listener;
            this.config = config;
            // For any other view type, view stays null and every method returns early, which
            // leaves the tracker inert.
            if (view instanceof VisibilityAwareLayout) {
                this.view = (VisibilityAwareLayout) view;
                this.view.setListener(new VisibilityForwarder(this));
            }
        }

        public static void forceUpdate(ViewabilityTimer tracker) {
            tracker.updateVisibility();
        }

        /**
         * Clears the accumulated time and schedules a full interval from now, so refreshes repeat
         * every refreshInterval of continuous visibility.
         */
        private void fireViewable() {
            elapsed = 0;
            visibleSince = Clock.now();
            timer.schedule(config.refreshInterval);
            ViewableListener listener = this.listener;
            if (listener != null) {
                listener.onViewable();
            }
        }

        /**
         * Returns null when either the refresh interval or the maximum refresh count is zero or
         * less, which disables auto-refresh; callers must check for null.
         */
        static ViewabilityTimer create(View view, ViewableListener listener, AdTiming.AdTimingConfig config) {
            if (config.refreshInterval > 0 && config.maxRefreshCount > 0) {
                return new ViewabilityTimer(view, listener, config);
            }
            return null;
        }

        private void updateVisibility() {
            if (view == null) {
                // Not tracking: stopped or no visibility-aware view
                return;
            }

            // started is set by start() while the view is not visible
            if (!started) {
                return;
            }

            boolean nowVisible = this.view.isVisible();
            if (this.visible != nowVisible) {
                this.visible = nowVisible;
                long now = Clock.now();
                if (this.visible) {
                    // If a full interval has already accumulated, the code skips this block and
                    // fires at once.
                    if (elapsed < config.refreshInterval) {
                        // Resumes the remaining time when the reset delay is off, when the view
                        // was never hidden, when it was hidden for less than the delay, or when
                        // less than minVisibleTime was seen. Otherwise it refreshes immediately.
                        // Example: interval 30000, delay 5000, minVisible 10000, elapsed 12000. A
                        // 3000 ms hide schedules 18000 ms; an 8000 ms hide fires now.
                        if (config.hiddenResetDelay <= 0 || lastHidden <= 0 || (now - lastHidden) < config.hiddenResetDelay || elapsed < config.minVisibleTime) {
                            visibleSince = now;
                            timer.schedule(config.refreshInterval - elapsed);
                            return;
                        }
                    }
                    fireViewable();
                } else {
                    // Adds the span that just ended to elapsed and records when hiding began, for
                    // the reset-delay check.
                    elapsed += (now - visibleSince);
                    lastHidden = now;
                    timer.cancel();
                }
            }
        }

        /**
         * Detaches from the layout and clears all counters. Because view becomes null, a later
         * start does nothing, so a stopped tracker cannot be reused.
         */
        void stop() {
            if (view != null) {
                listener = null;
                view.setListener(null);
                view = null;
                started = false;
                visible = false;
                visibleSince = 0;
                elapsed = 0;
                lastHidden = 0;
                timer.cancel();
            }
        }

        /**
         * Resets the accumulated time. If the view is already known to be visible, a full interval
         * starts now. Otherwise the first call marks the tracker started and reads the layout's
         * current visibility. Later calls while the view is hidden only reset elapsed.
         */
        void start() {
            if (view == null) {
                return;
            }

            elapsed = 0;
            if (visible) {
                visibleSince = Clock.now();
                timer.schedule(config.refreshInterval);
            } else if (!started) {
                started = true;
                updateVisibility();
            }
        }

        interface ViewableListener {
            void onViewable();
        }
    }

    private enum AdState {
        Caching,
        Cached,
        Showing,
        Shown,
        Invalidated
    }

    /**
     * Runs only from Shown, with no refresh in progress and a live banner. Under the limit (or
     * with no limit, when maxRefreshCount is zero or less) it recaches the same banner. Once the
     * limit is reached, it invalidates the ad and hands it back to the manager without detaching
     * the banner itself.
     */
    private void doAutoRefresh() {
        if (autoRefreshState != null || state != AdState.Shown || banner == null) {
            if (AdManager.debugLogging) {
                logMessage("doAutoRefresh() skipped : ad='" + this + "', autoRefreshState=" + autoRefreshState + ", state=" + state);
            }
            return;
        }

        if (config.maxRefreshCount <= 0 || autoRefreshCount < config.maxRefreshCount) {
            autoRefreshScheduled++;
            if (AdManager.debugLogging) {
                logMessage("doAutoRefresh() scheduled #" + autoRefreshScheduled + " : ad='" + this + "'");
            }
            autoRefreshState = AdState.Caching;
            banner.cache();
        } else {
            if (AdManager.debugLogging) {
                logMessage("doAutoRefresh() max auto-refresh count (" + autoRefreshCount + ") reached - DESTROYING : ad='" + this + "'");
            }
            state = AdState.Invalidated;
            manager.onAdReleased(this);
        }
    }

    private String getKey() {
        return key;
    }

    // Debug messages are assembled but not written anywhere
    private static void logMessage(String message) {
    }

    /**
     * Called right after banner.show() in registerView, so the manager and listener hear of the
     * display before onAdShown reports the outcome.
     */
    private void logDisplayed() {
        if (AdManager.debugLogging) {
            logMessage("logDisplayed: ad='" + this + "'");
        }
        manager.onAdDisplayed(this);
        NativeAdListener listener = this.listener;
        if (listener != null) {
            listener.onDisplayed(this);
        }
    }

    /**
     * The meta value is an SDK error-code name, that name with "_RETRY" appended, or "TIMEOUT".
     */
    private void reportError(AnalyticsEvent error, String meta) {
        Analytics.create(error)
            .put(AnalyticsParam.TAG, "chartboost")
            .put(AnalyticsParam.SOURCE, placement.unit.placementId)
            .put(AnalyticsParam.ERROR_META, meta)
            .send();
    }

    private void reportEvent(AnalyticsEvent event) {
        Analytics.create(event)
            .put(AnalyticsParam.TAG, "chartboost")
            .send();
    }

    @Override
    public long getExpiryTime() {
        return config.expiryTime;
    }

    /**
     * The root is a VisibilityAwareLayout, so when this same view is later passed to registerView,
     * ViewabilityTimer can track its visibility. Padding depends on the theme: for example, theme
     * 2 (when supported) gives the upper block no padding and the lower block small padding, while
     * unlisted themes use the default padding.
     */
    @Override
    public View createView(ViewGroup parent, int layoutTheme) {
        Context context = parent.getContext();
        VisibilityAwareLayout view = new VisibilityAwareLayout(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(LayoutRes.ad_banner_card, view, true);
        final LinearLayout adCardContainer = (LinearLayout) view.findViewById(IdRes.ad_card);
        adCardContainer.setBackgroundResource(DrawableRes.ad_card_background);
        adCardContainer.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        adCardContainer.setClipToOutline(true);

        final int paddingId;
        final int lowerPaddingId;

        // Theme 2 falls back to theme 1 when banner type 2 is not supported
        int effectiveLayoutTheme = !FeatureFlags.bannerType2Supported && layoutTheme == 2 ? 1 : layoutTheme;

        switch (effectiveLayoutTheme) {
            case 1:
                paddingId = DimenRes.padding_large;
                lowerPaddingId = paddingId;
                break;

            case 2:
                lowerPaddingId = DimenRes.padding_small;
                paddingId = 0;
                break;

            case 3:
                paddingId = DimenRes.padding_medium;
                lowerPaddingId = paddingId;
                break;

            case 4:
            case 5:
            case 6:
                paddingId = DimenRes.padding_small_medium;
                lowerPaddingId = paddingId;
                break;

            default:
                paddingId = DimenRes.padding_default;
                lowerPaddingId = paddingId;
                break;
        }

        // A zero id is not a resource, so the lookup is skipped and the upper padding is 0 pixels.
        final int padding = paddingId == 0 ? 0 : context.getResources().getDimensionPixelOffset(paddingId);
        final int lowerPadding = context.getResources().getDimensionPixelOffset(lowerPaddingId);

        // The upper block gets no bottom padding, so the banner sits directly against the lower
        // block.
        view.findViewById(IdRes.upper_block).setPaddingRelative(padding, padding, padding, 0);
        view.findViewById(IdRes.lower_block).setPaddingRelative(lowerPadding, lowerPadding, lowerPadding, lowerPadding);

        return view;
    }

    @Override
    public AdPlacement getAdInfo() {
        return placement;
    }

    @Override
    public void destroy() {
        state = AdState.Invalidated;
        autoRefreshState = null;
        if (hostView == null && banner != null) {
            metrics.setShowing(false);
            banner.detach();
            banner = null;
            if (AdManager.debugLogging) {
                logMessage("adDestroyed() : ad='" + this + "'");
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object instanceof ChartboostAd) {
            ChartboostAd another = (ChartboostAd) object;
            return TextUtils.equals(getKey(), another.getKey());
        }
        return super.equals(object);
    }

    @Override
    public void registerView(View view, NativeAdListener listener) {
        if (banner == null || hostView != null || state != AdState.Cached) {
            return;
        }
        final FrameLayout adContent = (FrameLayout) view.findViewById(IdRes.upper_frame);
        int colorCardBackground = ContextCompat.getColor(view.getContext(), ColorRes.colorCardBackground);
        adContent.setBackgroundColor(colorCardBackground);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        adContent.addView(banner, layoutParams);
        this.hostView = view;
        this.listener = listener;
        this.visibilityTracker = ViewabilityTimer.create(view, () -> triggerAutoRefresh(this), config);
        reportEvent(AnalyticsEvent.AD_SHOW_REQUEST);
        this.state = AdState.Showing;
        this.retryCount = 0;

        long showTimeout = AdTiming.getShowTimeout();
        if (showTimeout > 0) {
            this.showTimeout.schedule(showTimeout);
        }

        banner.show();
        logDisplayed();
    }

    @Override
    public void unregisterView(View view) {
        if (banner == null) {
            return;
        }
        if (visibilityTracker != null) {
            visibilityTracker.stop();
            visibilityTracker = null;
        }
        metrics.setShowing(false);
        banner.detach();
        banner = null;
        state = AdState.Invalidated;
        autoRefreshState = null;
        listener = null;
        hostView = null;
        showTimeout.cancel();
        if (AdManager.debugLogging) {
            logMessage("adDestroyed() : unbind, ad='" + this + "'");
        }
        manager.onAdReleased(this);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey());
    }

    @Override
    public boolean isExpired() {
        return hostView != null;
    }

    @Override
    public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
        if (banner == null || state != AdState.Shown) {
            return;
        }

        if (AdManager.debugLogging) {
            if (clickError == null) {
                logMessage("onAdClicked() - OK : ad='" + this + "'");
            } else {
                logMessage("onAdClicked() - ERROR : " + clickError.getCode().name() + ", ad='" + this + "'");
            }
        }

        if (clickError == null) {
            reportEvent(AnalyticsEvent.AD_CLICK_SUCCESS);
            metrics.onClick();
        } else {
            reportError(AnalyticsEvent.AD_CLICK_ERROR, clickError.getCode().name());
        }

        state = AdState.Invalidated;
        manager.onAdClicked(this);
        NativeAdListener listener = this.listener;
        if (listener != null) {
            listener.onClicked(this);
        }
    }

    @Override
    public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {

    }

    @Override
    public void onAdRequestedToShow(ShowEvent showEvent) {
        if (banner != null && state == AdState.Showing) {
            AdManager.log("onAdRequestedToShow() : ad='" + this + "'");
        }
    }

    @Override
    public void onAdShown(ShowEvent showEvent, ShowError showError) {
        if (banner == null || state != AdState.Showing) {
            return;
        }
        AdState autoRefreshState = this.autoRefreshState;
        boolean isAutoRefresh = autoRefreshState == AdState.Showing;
        this.autoRefreshState = null;
        if (AdManager.debugLogging) {
            String logAdText = isAutoRefresh ? " auto-refresh #" + autoRefreshCount : "";
            if (showError == null) {
                logMessage("onAdShown() -" + logAdText + " OK : ad='" + this + "'");
            } else {
                String logRetryText = shouldRetry(showError) ? ", should retry, ad='" : ", ad='";
                logMessage("onAdShown() -" + logAdText + " ERROR : " + showError.getCode().name() + logRetryText + this + "'");
            }
        }
        if (showError != null) {
            if (shouldRetry(showError) && banner != null) {
                if (!isAutoRefresh) {
                    reportError(AnalyticsEvent.AD_SHOW_ERROR, showError.getCode().name() + "_RETRY");
                }
                this.retryCount++;
                banner.show();
            } else {
                if (!isAutoRefresh) {
                    reportError(AnalyticsEvent.AD_SHOW_ERROR, showError.getCode().name());
                }
                showTimeout.cancel();
                state = AdState.Invalidated;
                manager.onAdShowFailed(this);
            }
        } else {
            if (!isAutoRefresh) {
                reportEvent(AnalyticsEvent.AD_SHOW_SUCCESS);
            }
            metrics.setShowing(true);
            state = AdState.Shown;
            if (hostView != null) {
                FrameLayout container = (FrameLayout) hostView.findViewById(IdRes.upper_frame);
                container.setBackground(null);
                int containerWidth = container.getWidth();
                int adWidth = banner.getWidth();
                // Shrinks an oversized banner to fit its container. For example, a container 320
                // wide with a banner 400 wide gives a scale of 0.8 on both axes; a container width
                // of 0 (not laid out yet) leaves the banner unscaled.
                if (containerWidth > 0 && adWidth > containerWidth) {
                    float scale = 1f * containerWidth / adWidth;
                    banner.setScaleX(scale);
                    banner.setScaleY(scale);
                }
            }
            showTimeout.cancel();
            // On the first show this starts visibility tracking; after a refresh it resets the
            // accumulated time.
            if (visibilityTracker != null) {
                visibilityTracker.start();
            }
        }
    }

    @Override
    public void onImpressionRecorded(ImpressionEvent impressionEvent) {
        if (banner != null && state == AdState.Shown) {
            AdManager.log("onImpressionRecorded() : ad='" + this + "'");
        }
    }

    private boolean shouldRetry(ShowError showError) {
        // Only the codes INTERNET_UNAVAILABLE and PRESENTATION_FAILURE are retried, and only while
        // retryCount is 0 or 1, so a show gets at most three attempts in total.
        switch (showError.getCode()) {
            case INTERNET_UNAVAILABLE:
            case PRESENTATION_FAILURE:
                return retryCount >= 0 && retryCount < 2;
            default:
                return false;
        }
    }

    @Override
    public boolean isLoaded() {
        // True for the Cached, Showing and Shown states while the banner is live.
        return banner != null && state != AdState.Caching && state != AdState.Invalidated;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String toString() {
        // Produces "C|identity-hash-hex|slot name|placement id|key", which is used in debug
        // messages.
        return "C" + '|' + Integer.toHexString(System.identityHashCode(this)) + '|' + manager.getSlot().name()
            + '|' + placement.unit.placementId + '|' + getKey();
    }
}
