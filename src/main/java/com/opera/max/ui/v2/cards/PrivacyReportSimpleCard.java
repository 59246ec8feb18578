/*
 * Shows a card reporting how long privacy protection has been on and, when any app had protected
 * requests, how many requests across how many apps. The card registers itself for the home screen
 * and report screens through the static cardType and provider objects. setHost binds a traffic
 * store covering the time since the last privacy change; the store's expiry callback, the refresh
 * timer and onResume all route into updateView, which rebuilds the message. onPause and onResume
 * toggle the visible flag, which switches the store between active and inactive and decides
 * whether the timer is rescheduled.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.resources.Resources2;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.PrivacyStatsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebConnectionManager;
import app.resources.ColorRes;
import app.resources.Raw;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class PrivacyReportSimpleCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem cardType = new CardRegistry.CardRuleBase(PrivacyReportSimpleCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Returns 0 only when boost is disabled and the web connection is on, otherwise -1.
            return !BoostManager.isEnabled() && cardState.anyEnabled ? 0 : -1;
        }

        // Places the card among privacy cards in the registry.
        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Privacy;
        }

        // Cards bound from the registry are home-screen cards, so updateView leaves their button
        // visibility and fallback text alone.
        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((PrivacyReportSimpleCard) view).origin = CardScreen.HomeScreen;
        }
    };
    /**
     * A zero weight is returned for every report, whatever its parameters.
     */
    public static CardFactory.CardProvider provider = new CardFactory.BaseCardProvider(PrivacyReportSimpleCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return 0.0f;
        }
    };
    /**
     * Set by updateView; chooses which screen the button opens and is reset when the stats store
     * is released.
     */
    private boolean hasProtectedRequests;
    private int primaryColor;
    private int secondaryColor;
    /**
     * The elapsedRealtime value at which protection started, so elapsed time keeps counting
     * correctly even if the wall clock changes.
     */
    private long startTime;
    private TimeSpan timeSpan;
    private DataMode timeline;
    private UidTrafficStore trafficStats;
    private boolean visible;
    private CardScreen origin = CardScreen.Other;
    private final TimeFormatter.AppearanceSpec timeFormat = TimeFormatter.AppearanceSpec.COMPACT.withAppearanceRes(Raw.time_text_appearance).withSpanRes(Raw.time_text_appearance);
    /**
     * Re-runs updateView when the shown time text needs its next refresh; it is scheduled only
     * while the card is visible.
     */
    private final LooperTask refreshTimer = new LooperTask() {
        @Override
        protected void runTask() {
            PrivacyReportSimpleCard.this.updateView();
        }
    };

    @Keep
    public PrivacyReportSimpleCard(Context context) {
        super(context);
    }

    private void openReport(View view) {
        // The click does nothing unless the button is showing (0 is View.VISIBLE); off the home
        // screen updateView hides it when there are no protected requests.
        if (primaryButton.getVisibility() == 0) {
            Context context = view.getContext();
            Analytics.logEvent(AnalyticsEvent.CARD_PRIVACY_REPORT_SIMPLE_CLICKED);
            if (this.hasProtectedRequests) {
                // With protected requests, opens the stats screen listing top protected apps over
                // the same span and timeline the card counts.
                PrivacyStatsActivity.start(context, this.timeSpan, PrivacyStatsAdapter.Mode.TOP_ALL_PROTECTED, this.timeline, ResourceIds.privacy_stats_title, -1, -1, -1, -1);
            } else {
                ActivityUtils.startActivity(context, BoostNotificationManager.createLaunchIntent(context.getPackageName(), false));
            }
        }
    }

    /**
     * Builds the message in up to three parts: optional request stats, the fixed simple message,
     * then the %1$s placeholder filled with the elapsed time.
     */
    private void updateView() {
        SpannableStringBuilder spannableStringBuilder;
        if (this.trafficStats != null) {
            SparseArray<UidTrafficStore.UidStats> stats = this.trafficStats.getUidStats(false);
            long requestCount = 0;
            int appCount = 0;
            // Only apps with at least one protected request are counted, so appCount is the number
            // of apps that were protected.
            for (int i = 0; i < stats.size(); i++) {
                long total = stats.valueAt(i).protectedCounters.total();
                if (total > 0) {
                    requestCount += total;
                    appCount++;
                }
            }
            if (requestCount <= 0 || appCount <= 0) {
                spannableStringBuilder = null;
            } else {
                // The int argument picks the plural form and is capped at Integer.MAX_VALUE, e.g.
                // 3000000000 requests pass 2147483647, while the displayed number is formatted
                // from the full long value.
                spannableStringBuilder = new SpannableStringBuilder(StringUtils.getFormattedText(getContext(), StringUtils.FormatStyle.SamungMaxProtectedRequestsInApps, (int) Math.min(2147483647L, requestCount), appCount, TextUtil.applyStyles(StringUtils.formatCount(requestCount), new ForegroundColorSpan(this.primaryColor)), TextUtil.applyStyles(Integer.toString(appCount), new ForegroundColorSpan(this.secondaryColor))));
            }
        } else {
            spannableStringBuilder = null;
        }
        this.hasProtectedRequests = spannableStringBuilder != null;
        // Only non-home origins hide the button (8 is View.GONE) and get a short protected
        // sentence in place of missing stats.
        if (!CardScreen.isHomeScreen(this.origin)) {
            this.primaryButton.setVisibility(spannableStringBuilder == null ? 8 : 0);
            if (spannableStringBuilder == null) {
                spannableStringBuilder = new SpannableStringBuilder(getContext().getString(ResourceIds.v2_home_protected));
                spannableStringBuilder.append(".");
            }
        }
        if (spannableStringBuilder != null) {
            spannableStringBuilder.append(" ").append(getContext().getString(ResourceIds.v2_home_privacy_card_message_simple));
        } else {
            spannableStringBuilder = new SpannableStringBuilder(getContext().getString(ResourceIds.v2_home_privacy_card_message_simple));
        }
        // Elapsed time since protection started, measured on the monotonic clock.
        long elapsedRealtime = SystemClock.elapsedRealtime() - this.startTime;
        TimeFormatter.FormattedTime remainder = TimeFormatter.formatRemainder(elapsedRealtime, this.timeFormat, true);
        // A null remainder means no periodic refresh is needed, so the full duration is shown and
        // any pending refresh is cancelled; the value is floored at 0.
        if (remainder == null) {
            StringUtils.replacePlaceholder(spannableStringBuilder, "%1$s", TimeFormatter.formatDuration(Math.max(0L, elapsedRealtime), this.timeFormat));
            this.refreshTimer.cancel();
        } else {
            StringUtils.replacePlaceholder(spannableStringBuilder, "%1$s", remainder.text);
            if (this.visible) {
                this.refreshTimer.schedule(remainder.updateInterval);
            }
        }
        this.messageView.setText(spannableStringBuilder);
    }

    private long getPrivacyChangeTime() {
        AppSettings settings = SettingsFacade.getSettings();
        // Wi-Fi and mobile keep separate change times; a timeline that is neither uses the later
        // of the two.
        if (this.timeline.isMobile()) {
            return settings.getChangeTime(AppSettings.StateKey.PRIVACY_ON_MOBILE);
        }
        if (this.timeline.isWifi()) {
            return settings.getChangeTime(AppSettings.StateKey.PRIVACY_ON_WIFI);
        }
        return Math.max(settings.getChangeTime(AppSettings.StateKey.PRIVACY_ON_MOBILE), settings.getChangeTime(AppSettings.StateKey.PRIVACY_ON_WIFI));
    }

    private void setVisible(boolean visible) {
        // Only actual changes are forwarded to the store.
        if (this.visible != visible) {
            this.visible = visible;
            if (this.trafficStats != null) {
                this.trafficStats.setActive(visible);
            }
        }
    }

    private void releaseStats() {
        if (this.trafficStats != null) {
            this.trafficStats.stop();
            this.trafficStats = null;
            this.hasProtectedRequests = false;
        }
    }

    private void bindStats() {
        // Stops any earlier store first so only one store is ever running per card.
        releaseStats();
        this.trafficStats = WebConnectionManager.ensureInstance(getContext()).requestBool(this.timeSpan, TrafficFilter.forProtected(this.timeline.getCarriers()), new HandlerQueue() {
            @Override
            public void onExpired(TimedTask timedTask) {
                PrivacyReportSimpleCard.this.updateView();
            }
        });
        // The new store matches the current visibility; if hidden, the view is refreshed later by
        // onResume.
        this.trafficStats.setActive(this.visible);
        if (this.visible) {
            updateView();
        }
    }

    @Override
    public void setHost(Object data) {
        // The host data is not used; each call rebinds the stats store.
        bindStats();
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.primaryColor = ContextCompat.getColor(getContext(), ColorRes.primary_highlight);
        this.secondaryColor = ContextCompat.getColor(getContext(), ColorRes.secondary_highlight);
        this.timeline = UiUtils.getTimelineMode();
        // The privacy change time is bounded by Clock.clamp using the disconnect change time, and
        // the span below starts from the result.
        long clamp = Clock.clamp(0L, getPrivacyChangeTime(), SettingsFacade.getSettings().getChangeTime(AppSettings.StateKey.DISCONNECTED));
        long now = TimeSpan.now();
        // Floored at 0 so a change time after now gives zero elapsed time instead of a negative
        // one.
        long max = Math.max(0L, now - clamp);
        this.startTime = SystemClock.elapsedRealtime() - max;
        // Open-ended span starting at the last privacy change time.
        long start = now - max;
        // The length is chosen so start plus length equals Long.MAX_VALUE without overflow, e.g.
        // start 1000 gives length Long.MAX_VALUE - 1000.
        this.timeSpan = new TimeSpan(start, Long.MAX_VALUE - start);
        this.iconView.setImageResource(ResourceIds2.privacy_report_icon);
        setIconTint(ColorRes.icon_tint);
        this.titleView.setText(FeatureFlags.getInstance().getPrivacyText(FeatureFlags.PrivacyAction.PrivacyReport));
        setPrimaryButtonText(ResourceIds.card_button_label, view -> openReport(view));
        // Shown tracking and the display event are recorded each time the views are initialised.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.PRIVACY_REPORT_SIMPLE_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_PRIVACY_REPORT_SIMPLE_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        // Stops the store so it no longer calls back into this card.
        releaseStats();
    }

    @Override
    public void onPause() {
        setVisible(false);
        // Cancels any pending refresh so no updates run while paused.
        this.refreshTimer.cancel();
    }

    @Override
    public void onResume() {
        setVisible(true);
        // Refreshes at once, which also reschedules the timer now that the card is visible.
        updateView();
    }
}
