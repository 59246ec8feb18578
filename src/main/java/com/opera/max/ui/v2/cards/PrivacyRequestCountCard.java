/*
 * Shows a card with a count of privacy-related requests for one chosen metric over roughly the
 * past week, plus how many apps contributed to it. Two descriptors, one for the dashboard registry
 * and one for reports, each pick a metric at random in the background from those with positive
 * counts. When they bind the view, they call bindMetric, which sets the period, metric and window.
 * setHost then sets the title, icon, plural summary and button, and opens a live stats session.
 * The session redraws through refreshCounts, widens the window on time changes, and follows the
 * shared resumed flag through onPause and onResume.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import app.ui.ActivityUtils;
import app.ui.StringUtils;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsQuaternary;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.PrivacyStatsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebConnectionManager;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class PrivacyRequestCountCard extends BaseCard implements CardHost {
    /**
     * Ordinals double as SparseArray keys in loadRandomMetrics and are mapped back with values(),
     * so keys and constants stay in step only while the declaration order is unchanged within a
     * run.
     */
    public enum CountType {
        TOTAL_REQUESTS,
        EXPOSED_HIGH_RISK,
        EXPOSED_MEDIUM_RISK,
        EXPOSED_LOW_RISK,
        PROTECTED_TOTAL,
        PROTECTED_HIGH_RISK,
        PROTECTED_MEDIUM_RISK,
        PROTECTED_LOW_RISK;

        /**
         * Used by setHost to choose between the protected and the exposed icon tint.
         */
        boolean isProtected() {
            return (this == PROTECTED_TOTAL) || (this == PROTECTED_HIGH_RISK) || (this == PROTECTED_MEDIUM_RISK) || (this == PROTECTED_LOW_RISK);
        }
    }
    /**
     * Live stats source feeding the view; null before the first startSession and after
     * cancelSession.
     */
    private UidTrafficStore session;
    /**
     * Window being counted; starts from computeTimeRange and grows its duration by the refresh
     * interval on each time change.
     */
    private TimeSpan timeRange;
    private DataMode timelinePeriod;
    /**
     * Set by bindMetric; it picks the counters in updateCounts and the title, icon and summary in
     * setHost, so bindMetric must run before setHost.
     */
    private CountType metric;
    private int exposedColor;
    private int protectedColor;
    /**
     * Plural string resource chosen per metric in setHost and read by updateCounts.
     */
    private int quantityResId;

    /**
     * Kept here so that a session recreated by a time change starts with the same active state as
     * the one it replaces.
     */
    private boolean resumed;

    /**
     * Only positive counts are added, so a key exists just when at least one app has a positive
     * value, which is what makes a key eligible for the random pick. Example: adding (HIGH, 0)
     * leaves the array empty, while (HIGH, 3) then (HIGH, 2) stores 5.
     */
    private static void addCount(SparseArray<Long> counts, CountType countType, long count) {
        if (count > 0) {
            counts.put(countType.ordinal(), counts.get(countType.ordinal(), 0l) + count);
        }
    }

    @Keep
    public PrivacyRequestCountCard(Context context) {
        super(context);
    }

    /**
     * Stops the current session and forgets it; does nothing when there is none.
     */
    private void cancelSession() {
        if (session != null) {
            session.stop();
            session = null;
        }
    }

    /**
     * Cancels any previous session first, so only one store feeds this view. The carrier filter
     * comes from the timeline mode given to bindMetric.
     */
    private void startSession() {
        cancelSession();

        final TrafficFilter filter = TrafficFilter.forFilterG(timelinePeriod.getCarriers());

        // The queue callback fires when a timed task expires, and redraws the counts from the
        // store.
        session = WebConnectionManager.ensureInstance(getContext()).requestBool(timeRange, filter, new HandlerQueue() {
            @Override
            public void onExpired(TimedTask expired) {
                refreshCounts();
            }
        });
        session.setListener(new TimeManager.TimeChangeListener() {
            @Override
            public void onTimeChanged() {
                // The old session is bound to the old window, so the duration is stretched by the
                // refresh interval and a new session is started. Example: a 7-day window grows by
                // one hour, while a 30-minute window grows by one minute.
                timeRange = new TimeSpan(timeRange.getStart(), timeRange.getDuration() + getRefreshInterval(timeRange.getDuration()));
                startSession();
            }
        });
        // Carries the paused or resumed state over, so a restart while paused leaves the new
        // session inactive.
        session.setActive(resumed);

        // Draws whatever the new session already holds, without waiting for its first expiry.
        refreshCounts();
    }

    /**
     * Fills the template's placeholders in turn. %1$s becomes the total, coloured with valueColor.
     * %2$s becomes a plural app-count phrase, coloured with protectedColor. The optional %3$s
     * becomes a plural secondary phrase whose number is coloured with valueColor.
     * getQuantityString takes an int, so each quantity is clamped: a total of 3,000,000,000 picks
     * the plural form for Integer.MAX_VALUE, while the text still shows the full long.
     */
    private CharSequence buildSummaryText(int stringId, int valueColor, long total, long protectedCount, long protectedTotal) {
        String template = getResources().getQuantityString(stringId, (total < Integer.MAX_VALUE) ? (int) total : Integer.MAX_VALUE);
        SpannableStringBuilder sb = new SpannableStringBuilder(template);
        SpannableStringBuilder totalStr = new SpannableStringBuilder(Long.toString(total));
        StringUtils.replacePlaceholder(sb, "%1$s", totalStr, new ForegroundColorSpan(valueColor));
        String protectedTemplate = getResources().getQuantityString(ResourceIdsQuaternary.AppCount, (protectedCount < Integer.MAX_VALUE) ? (int) protectedCount : Integer.MAX_VALUE);
        SpannableStringBuilder protectedStr = new SpannableStringBuilder(protectedTemplate);
        StringUtils.replacePlaceholder(protectedStr, "%1$s", Long.toString(protectedCount));
        StringUtils.replacePlaceholder(sb, "%2$s", protectedStr, new ForegroundColorSpan(protectedColor));

        // Templates without %3$s skip the secondary phrase entirely, whatever protectedTotal
        // holds.
        int index = sb.toString().indexOf("%3$s");
        if (index >= 0) {
            String secondaryTemplate = getResources().getQuantityString(ResourceIdsQuaternary.SecondaryCount, (protectedTotal < Integer.MAX_VALUE) ? (int) protectedTotal : Integer.MAX_VALUE);
            SpannableStringBuilder secondaryStr = new SpannableStringBuilder(secondaryTemplate);
            StringUtils.replacePlaceholder(secondaryStr, "%1$s", Long.toString(protectedTotal), new ForegroundColorSpan(valueColor));
            StringUtils.replacePlaceholder(sb, "%3$s", secondaryStr);
        }

        return sb;
    }

    // One hour for ranges of a day or longer, one minute otherwise.
    private static long getRefreshInterval(long timeRangeDuration) {
        return (timeRangeDuration >= 86400000L) ? 3600000L : 60000L;
    }

    /**
     * Sums one metric over all apps. An app is counted only when its total or its secondary value
     * is positive. Example for EXPOSED_LOW_RISK: app A has normal 4 and secondary 1, app B has 0
     * and 2, app C has 0 and 0; the result is 4 requests, 2 apps and secondary 3. A null list
     * leaves all three at zero.
     */
    private void updateCounts(List<UidTrafficStore.UidStats> uidStats) {
        long requestCount = 0;
        long appCount = 0;
        long secondaryCount = 0;

        if (uidStats != null) {
            for (UidTrafficStore.UidStats stats : uidStats) {
                long total;
                long unprotected;
                switch (metric) {
                    // The request total adds protected and unprotected totals for the app.
                    case TOTAL_REQUESTS:
                        total = stats.protectedCounters.total() + stats.unprotectedCounters.total();
                        unprotected = 0;
                        break;
                    case PROTECTED_TOTAL:
                        total = stats.protectedCounters.total();
                        unprotected = 0;
                        break;
                    case PROTECTED_HIGH_RISK:
                        total = stats.protectedCounters.high;
                        unprotected = 0;
                        break;
                    case PROTECTED_MEDIUM_RISK:
                        total = stats.protectedCounters.medium;
                        unprotected = 0;
                        break;
                    // Only the two low-risk metrics also gather secondary counters, which feed the
                    // %3$s phrase.
                    case PROTECTED_LOW_RISK:
                        total = stats.protectedCounters.normal;
                        unprotected = stats.protectedCounters.secondary;
                        break;
                    case EXPOSED_HIGH_RISK:
                        total = stats.unprotectedCounters.high;
                        unprotected = 0;
                        break;
                    case EXPOSED_MEDIUM_RISK:
                        total = stats.unprotectedCounters.medium;
                        unprotected = 0;
                        break;
                    case EXPOSED_LOW_RISK:
                        total = stats.unprotectedCounters.normal;
                        unprotected = stats.unprotectedCounters.secondary;
                        break;
                    default:
                        total = 0;
                        unprotected = 0;
                        break;
                }

                if ((total > 0) || (unprotected > 0)) {
                    requestCount += total;
                    secondaryCount += unprotected;
                    ++appCount;
                }
            }
        }

        // The total always uses exposedColor, and the app count uses protectedColor inside
        // buildSummaryText.
        messageView.setText(buildSummaryText(quantityResId, exposedColor, requestCount, appCount, secondaryCount));

        // The description shows the current window's duration, which grows as the session
        // restarts.
        descriptionView.setText(TimeSpanFormatter.formatUpperBound(getContext(), timeRange.getDuration(), true));
    }

    /**
     * One metric drawn from the protected group and one from the request group; null means no
     * candidate had a positive count, or the background load has not finished.
     */
    private static class MetricPair {
        CountType protectedMetric;
        CountType requestMetric;
    }

    /**
     * Clears both target fields at once, then queries the past-week window on a pool thread and
     * writes the picks into target on the main thread. Until onPostExecute runs, readers of target
     * see nulls.
     */
    private static void loadRandomMetrics(Context context, final MetricPair target) {
        final WebConnectionManager manager = WebConnectionManager.ensureInstance(context);

        target.protectedMetric = null;
        target.requestMetric = null;

        final DataMode mode = UiUtils.getTimelineMode();
        final TimeSpan span = computeTimeRange(context);

        new AsyncTask<Void, Void, MetricPair>() {
            protected MetricPair loadMetrics(Void... v) {
                // Load the data
                UidTrafficStore store = manager.requestBool(span, TrafficFilter.forFilterG(mode.getCarriers()), null);
                SparseArray<UidTrafficStore.UidStats> results = store.getUidStats(false);

                // Collect the counts
                SparseArray<Long> protectedCounts = new SparseArray<>();
                SparseArray<Long> requestCounts = new SparseArray<>();
                // Each app adds to four protected keys and four request keys; addCount drops the
                // zero values.
                for (int index = 0; index < results.size(); ++index) {
                    UidTrafficStore.UidStats stats = results.valueAt(index);
                    addCount(protectedCounts, CountType.PROTECTED_TOTAL, stats.protectedCounters.total());
                    addCount(protectedCounts, CountType.PROTECTED_HIGH_RISK, stats.protectedCounters.high);
                    addCount(protectedCounts, CountType.PROTECTED_MEDIUM_RISK, stats.protectedCounters.medium);
                    addCount(protectedCounts, CountType.PROTECTED_LOW_RISK, stats.protectedCounters.normal);
                    addCount(requestCounts, CountType.TOTAL_REQUESTS, stats.protectedCounters.total() + stats.unprotectedCounters.total());
                    addCount(requestCounts, CountType.EXPOSED_HIGH_RISK, stats.unprotectedCounters.high);
                    addCount(requestCounts, CountType.EXPOSED_MEDIUM_RISK, stats.unprotectedCounters.medium);
                    addCount(requestCounts, CountType.EXPOSED_LOW_RISK, stats.unprotectedCounters.normal);
                }

                // Pick random metrics
                MetricPair result = new MetricPair();
                // The random index runs over the keys that are present, and each key is an
                // ordinal. Example: with keys 4 and 5 present, nextInt(2) returning 1 gives
                // values()[5], which is PROTECTED_HIGH_RISK.
                if (protectedCounts.size() > 0) {
                    int index = new Random().nextInt(protectedCounts.size());
                    result.protectedMetric = CountType.values()[protectedCounts.keyAt(index)];
                }
                if (requestCounts.size() > 0) {
                    int index = new Random().nextInt(requestCounts.size());
                    result.requestMetric = CountType.values()[requestCounts.keyAt(index)];
                }

                return result;
            }

            // Runs through onPostExecute, so target is written on the main thread.
            protected void applyMetrics(MetricPair metrics) {
                target.protectedMetric = metrics.protectedMetric;
                target.requestMetric = metrics.requestMetric;
            }

            @Override
            protected MetricPair doInBackground(Void... params) {
                return loadMetrics(params);
            }

            @Override
            protected void onPostExecute(MetricPair metrics) {
                applyMetrics(metrics);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The window starts one week before the start of today, but not before the first install, and
     * ends at now plus the refresh interval for its length. Example: with an install two hours
     * ago, the duration is under a day, so the end moves one minute past now; with an install 10
     * days ago, the start is 7 days before today and the end moves one hour.
     */
    private static TimeSpan computeTimeRange(Context context) {
        long end, start = TimeSpan.addWeeks(TimeSpan.startOfToday(), -1);
        long firstStartDay = AppSettings.getInstance(context).getFirstInstall();
        if (start < firstStartDay) start = firstStartDay;
        end = TimeSpan.now();
        end += getRefreshInterval(end - start);

        return new TimeSpan(start, end - start);
    }

    /**
     * Dashboard rule. Its MetricPair is shared by isAvailable, getPriority and bind on this single
     * descriptor instance.
     */
    public static CardRegistry.CardItem cardDescriptor = new CardRegistry.CardRuleBase(PrivacyRequestCountCard.class) {
        private final MetricPair metrics = new MetricPair();

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState cardState) {
            // Each availability check that passes starts a new random load, which replaces the
            // earlier picks once it finishes.
            if (!BoostManager.isBoostEnabled() && cardState.anyEnabled) {
                loadRandomMetrics(context, metrics);
            }

            return !BoostManager.isBoostEnabled() && cardState.anyEnabled;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext ctx) {
            // Priority is 0 only when the metric matching the privacy state has loaded; otherwise
            // it is -1.
            if (!BoostManager.isBoostEnabled() && cardState.anyEnabled) {
                if ((cardState.privacyOn && (metrics.protectedMetric != null)) ||
                        (!cardState.privacyOn && (metrics.requestMetric != null))) {
                    return 0;
                }
            }

            return -1;
        }

        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            CountType metric;

            // With privacy on, the protected pick is used; with it off, the request pick; if that
            // pick is missing, the card falls back to TOTAL_REQUESTS.
            if (cardState.privacyOn && (metrics.protectedMetric != null)) {
                metric = metrics.protectedMetric;
            }
            else if (!cardState.privacyOn && (metrics.requestMetric != null)) {
                metric = metrics.requestMetric;
            }
            else {
                metric = CountType.TOTAL_REQUESTS;
            }

            ((PrivacyRequestCountCard) view).bindMetric(UiUtils.getTimelineMode(), metric);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Privacy;
        }
    };

    /**
     * Report provider. Its MetricPair is filled by prepare, trimmed by getWeight and read by
     * bindView.
     */
    public static CardFactory.CardProvider reportCardDescriptor = new CardFactory.BaseCardProvider(PrivacyRequestCountCard.class) {
        private final MetricPair metrics = new MetricPair();

        @Override
        public void prepare(Context context, ReportActivity.ReportParams params) {
            // Picks are loaded only while boost is disabled; otherwise they stay at their previous
            // values.
            if (!BoostManager.isBoostEnabled()) {
                loadRandomMetrics(context, metrics);
            }
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            CountType metric;
            // Whichever pick getWeight left non-null wins; TOTAL_REQUESTS is the fallback when
            // both are null.
            if (metrics.protectedMetric != null) {
                metric = metrics.protectedMetric;
            } else if (metrics.requestMetric != null) {
                metric = metrics.requestMetric;
            } else {
                metric = CountType.TOTAL_REQUESTS;
            }

            PrivacyRequestCountCard card = (PrivacyRequestCountCard) view;
            card.bindMetric(UiUtils.getTimelineMode(), metric);
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
            // Cards left out of a report that includes this one.
            return Arrays.asList(CardFactory.CardId.Protect, CardFactory.CardId.PrivacyStats, CardFactory.CardId.PrivacyReport);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            if (!BoostManager.isBoostEnabled()) {
                // && binds tighter than ||, so this reads (showsCards && savings scan off) ||
                // privacy scan off. Clearing the other pick makes bindView show the chosen group.
                // The weight is 1 when the privacy scan is off and 0.25 otherwise; with the
                // privacy scan on and a protected pick, the weight is 0.5. The weight is 0 when no
                // pick applies.
                if (params.showsCards && params.isSavingsScanOff() || params.isPrivacyScanOff()) {
                    if (metrics.requestMetric != null) {
                        metrics.protectedMetric = null;
                        return params.isPrivacyScanOff() ? 1f : 0.25f;
                    }
                } else if (params.isPrivacyScanOn()) {
                    if (metrics.protectedMetric != null) {
                        metrics.requestMetric = null;
                        return 0.5f;
                    }
                }
            }

            return 0;
        }
    };

    /**
     * Relies on bindMetric having set metric, timeRange and timelinePeriod. It ends by drawing
     * zero counts and then starting the session, which redraws with real data.
     */
    @Override
    public void setHost(Object layoutState) {
        exposedColor = ContextCompat.getColor(getContext(), ColorRes.CountHighlight);
        protectedColor = ContextCompat.getColor(getContext(), ColorRes.AppCountHighlight);

        switch (metric) {
            case TOTAL_REQUESTS:
                titleView.setText(ResourceIds.PrivacyRequestCountCardTotalRequestsTitle);
                iconView.setImageResource(ResourceIds2.TotalRequestsIcon);
                quantityResId = ResourceIdsQuaternary.TotalRequestsSummary;
                // This button opens an intent from BoostNotificationManager with an enter
                // transition instead of the stats screen.
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.startActivityWithEnterTransition(v.getContext(), BoostNotificationManager.getActionIntent26(v.getContext()));
                    }
                });
                break;
            case EXPOSED_HIGH_RISK:
                titleView.setText(ResourceIds.AppItemANHighRisk);
                iconView.setImageResource(ResourceIds2.HighRiskIcon);
                quantityResId = ResourceIdsQuaternary.ExposedHighRiskSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click reads timeRange when it happens, so it passes the window as
                        // grown by any restarts.
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_AD_TRACKERS_EXPOSED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
            case EXPOSED_MEDIUM_RISK:
                titleView.setText(ResourceIds.AppItemANMediumRisk);
                iconView.setImageResource(ResourceIds2.MediumRiskIcon);
                quantityResId = ResourceIdsQuaternary.ExposedMediumRiskSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_HTTP_EXPOSED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
            case EXPOSED_LOW_RISK:
                titleView.setText(ResourceIds.AppItemANLowRisk);
                iconView.setImageResource(ResourceIds2.LowRiskIcon);
                quantityResId = ResourceIdsQuaternary.ExposedLowRiskSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_HTTPS_DNS_EXPOSED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
            case PROTECTED_TOTAL:
                titleView.setText(ResourceIds.PrivacyRequestCountCardProtectedRequestsTitle);
                iconView.setImageResource(ResourceIds2.ProtectedTotalIcon);
                quantityResId = ResourceIdsQuaternary.ProtectedTotalSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_ALL_PROTECTED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
            case PROTECTED_HIGH_RISK:
                titleView.setText(ResourceIds.AppItemANHighRisk);
                iconView.setImageResource(ResourceIds2.HighRiskIcon);
                quantityResId = ResourceIdsQuaternary.ProtectedHighRiskSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_AD_TRACKERS_BLOCKED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
            case PROTECTED_MEDIUM_RISK:
                titleView.setText(ResourceIds.AppItemANMediumRisk);
                iconView.setImageResource(ResourceIds2.MediumRiskIcon);
                quantityResId = ResourceIdsQuaternary.ProtectedMediumRiskSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_HTTP_PROTECTED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
            case PROTECTED_LOW_RISK:
                titleView.setText(ResourceIds.AppItemANLowRisk);
                iconView.setImageResource(ResourceIds2.LowRiskIcon);
                quantityResId = ResourceIdsQuaternary.ProtectedLowRiskSummary;
                setPrimaryButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyStatsActivity.startForType(getContext(), timeRange, PrivacyStatsAdapter.Mode.TOP_HTTPS_DNS_PROTECTED, timelinePeriod, ResourceIds.PrivacyAllPrivacyEventsTitle);
                    }
                });
                break;
        }

        // Puts a tinted dot at the start of the description line.
        Drawable dotIcon = DrawableHelper.getTintedDrawable(getContext(), ResourceIds2.DotIcon, DimenRes.DotSize, ColorRes.DotTint);
        DrawableHelper.setCompoundDrawableWith(descriptionView, dotIcon, DrawableHelper.DrawablePosition.START);

        primaryButton.setText(ResourceIds.PrivacyRequestCountCardPrimaryAction);

        setIconTint(metric.isProtected() ? ColorRes.ProtectedTint : ColorRes.ExposedTint);

        descriptionView.setVisibility(View.VISIBLE);

        // Draws the zero state first, so the card has text before any session data arrives.
        updateCounts(null);
        startSession();

        // Logged on every setHost call, once per binding.
        Analytics.logEvent(AnalyticsEvent.CARD_PRIVACY_REQUEST_COUNT_DISPLAYED);
    }

    @Override
    public void onDestroy() {
        cancelSession();
    }

    @Override
    public void onPause() {
        // Cleared before deactivating, so a session restarted while paused starts inactive.
        resumed = false;
        session.setActive(false);
    }

    @Override
    public void onResume() {
        resumed = true;
        session.setActive(true);
        // Redraws at once, since expiries may have been missed while inactive.
        refreshCounts();
    }

    /**
     * Leaves the last drawn text in place when there is no session or it is not scheduled.
     */
    private void refreshCounts() {
        if ((session != null) && session.isScheduled()) {
            updateCounts(session.getStatsList(false));
        }
    }

    /**
     * Must run before setHost, because setHost reads metric and startSession reads timelinePeriod
     * and timeRange; each call recomputes the window from now.
     */
    public void bindMetric(DataMode timelinePeriod, CountType metric) {
        this.timelinePeriod = timelinePeriod;
        this.metric = metric;
        timeRange = computeTimeRange(getContext());
    }
}
