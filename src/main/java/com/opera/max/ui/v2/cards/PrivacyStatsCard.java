/*
 * Shows a card listing the top three installed apps by protected or high-risk request count, and
 * decides when that card is offered. setState picks the mode and timeline before setHost inflates
 * the layout, builds the adapter, derives the starting time range and starts a traffic query whose
 * expiry callback feeds updateList. updateList drops apps that are no longer installed and, while
 * fewer than three remain, widens the range step by step and queries again. Two static rule
 * objects gate the card on a stored flag, which a background query sets once three or more apps
 * have matching traffic, and rank it on report screens.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.TintUtils;
import app.ui.listeners.DelayedClickListener;

import com.opera.max.global.R;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.FixedElemCountListView;
import com.opera.max.ui.dashboard.PrivacyStatsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.cards.PrivacyStatsAdapter.Mode;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebConnectionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PrivacyStatsCard extends FrameLayout implements CardHost {
    /**
     * Supplies the carriers for the traffic filter and the mobile or Wi-Fi choice of settings key;
     * set only through setState.
     */
    private DataMode timelineSpan;

    private PrivpacyStatsAdapter adapter;
    private AppIconCache trafficMonitor;
    /**
     * Chooses the filter, sort key, icon, colour and click target; a value other than
     * TOP_PROTECTED or TOP_RISKY leaves the filter null and hides the label.
     */
    private PrivacyStatsAdapter.Mode topState;
    private UidTrafficStore.UidStatsComparator sortComparator;
    /**
     * Window the query covers; after setHost derives it, only advanceTimeRange changes it, and
     * only by widening it.
     */
    private TimeSpan timeRange;
    /**
     * Mirrors the host lifecycle so that a query created by refreshStats starts active only while
     * the card is resumed.
     */
    private boolean resumed;
    /**
     * At most one live query at a time; releaseStatsQuery stops it before any replacement is
     * created.
     */
    private UidTrafficStore statsQuery;
    /**
     * Set once the range label is written; nothing here resets it, so the label keeps the range in
     * force at the first pass that reached the display step.
     */
    private boolean titleShown = false;

    @Keep
    public PrivacyStatsCard(Context context) {
        super(context);
    }

    /**
     * Static entry points that forward to the private open and schedule methods, so separate
     * listener and runnable classes can trigger them on a given card.
     */
    public static void onOpenDetails(PrivacyStatsCard card, boolean showReportActivity, Context context) {
        card.openDetails(showReportActivity, context);
    }

    public static void onLabelClicked(PrivacyStatsCard card, boolean showReportActivity, Context context, View view) {
        card.scheduleOpenDetails(showReportActivity, context, view);
    }

    /**
     * Returns true only while the flag for the mode is still unset, after launching a background
     * query over all recorded traffic that sets the flag if at least three apps have stats. It
     * returns false once the flag is set, or when the mode is neither value, such as the null that
     * modeFor can return. The result is decided before the query finishes, so a newly set flag
     * only counts on a later evaluation.
     */
    private static boolean updatePromptFlag(final Context context, PrivacyStatsAdapter.Mode mode) {
        // Read on the calling thread so the background task works only with captured values.
        final DataMode localTimelineSpan = UiUtils.getTimelineMode();

        if (mode == PrivacyStatsAdapter.Mode.TOP_PROTECTED && !isProtectedPromptShown()) {
            final WebConnectionManager webConnection = WebConnectionManager.ensureInstance(context);
            final AppSettings settings = SettingsFacade.getSettings();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    UidTrafficStore trafficQuery = webConnection.requestBool(TimeSpan.unbounded(),
                            TrafficFilter.forProtected(localTimelineSpan.getCarriers()), null);
                    // Threshold matches the three rows the card shows; for example, two apps with
                    // protected traffic leave the flag unset, and the check runs again on the next
                    // call.
                    if (trafficQuery.getUidStats(false).size() >= 3) {
                        settings.topProtectedHasStats.setValue(true);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        if (mode == PrivacyStatsAdapter.Mode.TOP_RISKY && !isRiskyPromptShown()) {
            final WebConnectionManager webConnection = WebConnectionManager.ensureInstance(context);
            final AppSettings settings = SettingsFacade.getSettings();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    UidTrafficStore trafficQuery = webConnection.requestBool(TimeSpan.unbounded(),
                            TrafficFilter.forRisky(localTimelineSpan.getCarriers()), null);
                    if (trafficQuery.getUidStats(false).size() >= 3) {
                        settings.topRiskyHasStats.setValue(true);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return false;
    }

    /**
     * Stops and drops the current query; does nothing when there is none.
     */
    private void releaseStatsQuery() {
        if (statsQuery != null) {
            statsQuery.stop();
            statsQuery = null;
        }
    }

    /**
     * Replaces the query for the current timeRange and mode. Both its expiry callback and the
     * direct call below lead into updateList, which can call back here after widening the range.
     */
    private void refreshStats() {
        releaseStatsQuery();

        TrafficFilter trafficFilter = null;
        if (topState == PrivacyStatsAdapter.Mode.TOP_PROTECTED) {
            trafficFilter = TrafficFilter.forProtected(timelineSpan.getCarriers());
        } else if (topState == PrivacyStatsAdapter.Mode.TOP_RISKY) {
            trafficFilter = TrafficFilter.forRisky(timelineSpan.getCarriers());
        }
        statsQuery = WebConnectionManager.ensureInstance(getContext()).requestBool(
                timeRange, trafficFilter, new HandlerQueue() {
            @Override
            public void onExpired(TimedTask dbQuery) {
                updateList();
            }
        });

        // A new query starts inactive while the card is paused, so onResume is what switches it
        // on.
        statsQuery.setActive(resumed);
        updateList();
    }

    private static boolean isProtectedPromptShown() {
        return SettingsFacade.getSettings().topProtectedHasStats.getValue();
    }

    private static boolean isRiskyPromptShown() {
        return SettingsFacade.getSettings().topRiskyHasStats.getValue();
    }

    /**
     * Widens to the next step: a window under a day becomes the last day, one under a week becomes
     * the last week, and anything shorter than Long.MAX_VALUE becomes unbounded. False means no
     * wider step remains. For example, a 5-hour window becomes 24 hours, or becomes unbounded if
     * the app was installed less than a day ago.
     */
    private boolean advanceTimeRange() {
        // one day
        if (timeRange.getDuration() < 86400000L) {
            return setTimeRange(86400000L);
        }
        // one week
        if (timeRange.getDuration() < 604800000L) {
            return setTimeRange(604800000L);
        }
        if (timeRange.getDuration() < Long.MAX_VALUE) {
            timeRange = TimeSpan.unbounded();
            return true;
        }
        return false;
    }

    /**
     * Builds a window of the given length that ends now, falling back to unbounded when it would
     * start before the first install. For example, a week requested three days after install gives
     * unbounded. It always returns true.
     */
    private boolean setTimeRange(long duration) {
        long startTime = TimeSpan.now() - duration;

        if (startTime < AppSettings.getInstance(getContext()).getFirstInstall()) {
            timeRange = TimeSpan.unbounded();
        } else {
            timeRange = new TimeSpan(startTime, duration);
        }
        return true;
    }

    /**
     * Protected mode, or risky mode without the report screen, opens the detailed stats list for
     * the current range, mode and timeline. Risky mode with showReportActivity launches the intent
     * from BoostNotificationManager instead.
     */
    private void openDetails(boolean showReportActivity, Context context) {
        if (topState == PrivacyStatsAdapter.Mode.TOP_PROTECTED || (topState == PrivacyStatsAdapter.Mode.TOP_RISKY && !showReportActivity)) {
            PrivacyStatsActivity.startForType(context, timeRange, topState, timelineSpan, -1);
        } else if (topState == PrivacyStatsAdapter.Mode.TOP_RISKY && showReportActivity) {
            Intent intent = BoostNotificationManager.getActionIntent20(getContext());
            ActivityUtils.startActivityWithEnterTransition(getContext(), intent);
        }
    }

    private void scheduleOpenDetails(final boolean showReportActivity,
                                     final Context context, View view) {
        // Defers the open by 250 ms through the view's message queue rather than running it inside
        // the click.
        postDelayed(new PrivacyStatsRunnable(this, showReportActivity, context), 250L);
    }

    /**
     * Rebuilds the adapter rows from the query's per-app list. It returns at once after the card
     * is destroyed (adapter null) and does nothing until the query reports that it is scheduled.
     */
    private void updateList() {
        if (adapter == null) {
            return;
        }

        if (statsQuery != null && statsQuery.isScheduled()) {
            List<UidTrafficStore.UidStats> list = statsQuery.getStatsList(false);

            // keep only apps that are still installed
            AppManager appManager = AppManager.getInstance(getContext());
            // Removal goes through the iterator so the list can be edited while it is being
            // walked; uids with no app entry are dropped too.
            for (Iterator<UidTrafficStore.UidStats> it = list.iterator(); it.hasNext(); ) {
                UidTrafficStore.UidStats uidStats = it.next();
                AppManager.AppInfo appInfo = appManager.getAppByUid(uidStats.uid);
                if (appInfo != null && appInfo.isInstalled()) continue;
                it.remove();
            }

            // if there are not at least 3 installed apps in current range, widen the range
            if (list.size() == 0 || list.size() < 3) {
                // Returning right after refreshStats keeps the short list off screen. Once no
                // wider step exists, the short or empty list is shown as it is.
                if (advanceTimeRange()) {
                    refreshStats();
                    return;
                }
            }

            if (!titleShown) {
                TextView daysAgo = (TextView) findViewById(R.id.v2_stats_timespan);
                if (daysAgo != null) {
                    daysAgo.setText(TimeSpanFormatter.formatRange(getContext(), timeRange));
                }
                titleShown = true;
            }
            // Order comes from the comparator chosen in setHost: descending protected or high-risk
            // request count.
            Collections.sort(list, sortComparator);
            adapter.setItems(list);
        }
    }

    @Override
    public void setHost(Object hostObject) {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.v2_card_report, this, true);

        trafficMonitor = new AppIconCache(context, 3);
        adapter = new PrivpacyStatsAdapter(context, trafficMonitor, topState);

        final FixedElemCountListView listView = (FixedElemCountListView) findViewById(R.id.v2_card_report_list_view);
        final AppCompatImageView iconView = (AppCompatImageView) findViewById(R.id.v2_card_report_icon);
        final TextView titleView = (TextView) findViewById(R.id.v2_card_report_title);
        final TextView labelView = (TextView) findViewById(R.id.v2_card_report_label);
        // True when neither the boost card nor the Uds feature flag is active; in risky mode this
        // points the label at the boost stats view instead of the detail list.
        final boolean showReportActivity = !(UiUtils.shouldShowBoostCard(getContext()) ||
                FeatureFlags.getInstance().isUdsEnabled());

        if (topState == PrivacyStatsAdapter.Mode.TOP_PROTECTED) {
            iconView.setImageResource(R.drawable.v2_ic_protect);
            TintUtils.setImageTintResource(iconView, PrivacyStatsAdapter.protectedColor);
            titleView.setText(R.string.v2_protection_disabled_card_title);
        } else if (topState == PrivacyStatsAdapter.Mode.TOP_RISKY) {
            iconView.setImageResource(R.drawable.v2_ic_risk);
            TintUtils.setImageTintResource(iconView, PrivacyStatsAdapter.exposedColor);
            titleView.setText(R.string.v2_privacy_risk_card_title);
        }

        if ((topState == PrivacyStatsAdapter.Mode.TOP_PROTECTED) || (topState == PrivacyStatsAdapter.Mode.TOP_RISKY && !showReportActivity)) {
            labelView.setText(R.string.v2_card_action_see_details);
            // Shows the see-details label and lets the list expand only when there are more rows
            // than the three visible; for example, 5 apps show it and 3 hide it.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (adapter.getCount() > 3) {
                        labelView.setVisibility(View.VISIBLE);
                        listView.setExpandable(true);
                    } else {
                        labelView.setVisibility(View.GONE);
                        listView.setExpandable(false);
                    }
                }
            });
        } else if (topState == PrivacyStatsAdapter.Mode.TOP_RISKY && showReportActivity) {
            labelView.setText(R.string.v2_card_action_view_boost_stats);
        } else {
            labelView.setVisibility(GONE);
            listView.setExpandable(false);
        }

        // Caps the visible rows at three, the same count the widening logic aims for.
        listView.setMaxElemCount(3);
        listView.setAdapter(adapter);

        labelView.setOnClickListener(new DelayedClickListener(new PrivacyStatsClickListener(this, showReportActivity, context)));

        if (topState == PrivacyStatsAdapter.Mode.TOP_PROTECTED) {
            timeRange = BoostTimerManager.getInstance().getTimer().getTimeRangeInfo();
            sortComparator = new UidTrafficStore.UidStatsComparator(
                    UidTrafficStore.UidStatsComparator.SortKey.PROTECTED_REQUESTS, Clock.SortOrder.DESCENDING);
        } else if (topState == PrivacyStatsAdapter.Mode.TOP_RISKY) {
            sortComparator = new UidTrafficStore.UidStatsComparator(
                    UidTrafficStore.UidStatsComparator.SortKey.HIGH_RISK_REQUESTS, Clock.SortOrder.DESCENDING);
        }
        // The window starts when the PRIVACY_ON_MOBILE or PRIVACY_ON_WIFI setting last changed,
        // matching the timeline's network, and runs to now. For example, a change 5 hours ago
        // gives a 5-hour span before trimming; updateList then widens it if fewer than three apps
        // show up.
        long settingsChangeTime = AppSettings.peekInstance().getChangeTime(
                timelineSpan.isMobile() ? AppSettings.StateKey.PRIVACY_ON_MOBILE : AppSettings.StateKey.PRIVACY_ON_WIFI);

        timeRange = TimeSpan.clamped(settingsChangeTime, TimeSpan.now()
                                          - settingsChangeTime);

        timeRange = timeRange.trimToSettings();

        refreshStats();

    }

    @Override
    public void onDestroy() {
        adapter = null;
        releaseStatsQuery();

        if (trafficMonitor != null) {
            trafficMonitor.release();
            trafficMonitor = null;
        }

    }

    @Override
    public void onPause() {
        resumed = false;
        statsQuery.setActive(false);
    }

    @Override
    public void onResume() {
        resumed = true;
        statsQuery.setActive(true);
        updateList();
    }

    /**
     * Must run before setHost; each of the two rule objects calls it from its bind method.
     */
    public void setState(PrivacyStatsAdapter.Mode state, DataMode timeline) {
        topState = state;
        timelineSpan = timeline;
    }

    /**
     * Row adapter that formats values as plain counts, hides the badge and gives each summary a
     * small icon and text colour for the current mode.
     */
    private class PrivpacyStatsAdapter extends PrivacyStatsAdapter {

        PrivpacyStatsAdapter(Context context, AppIconCache iconMonitor, Mode state) {
            super(context, iconMonitor, state);
        }

        @Override
        protected CharSequence formatValue(long allowed) {
            return StringUtils.formatCount(allowed);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);

            ViewHolder h = (ViewHolder) convertView.getTag();

            h.badge.setVisibility(GONE);

            if (topState == PrivacyStatsAdapter.Mode.TOP_PROTECTED) {
                Drawable drawable = DrawableHelper.getTintedDrawable(context, R.drawable.v2_ic_protect_small, R.dimen.v2_item_row_container_height, protectedColor);
                h.summary.setCompoundDrawablesRelative(drawable, null, null, null);
                h.summary.setTextColor(ContextCompat.getColor(h.summary.getContext(), protectedColor));
            } else if (topState == PrivacyStatsAdapter.Mode.TOP_RISKY) {
                Drawable drawable = DrawableHelper.getTintedDrawable(context, R.drawable.v2_ic_risk_small, R.dimen.v2_item_row_container_height, exposedColor);
                h.summary.setCompoundDrawablesRelative(drawable, null, null, null);
                h.summary.setTextColor(ContextCompat.getColor(h.summary.getContext(), exposedColor));
            }

            return convertView;
        }
    }

    /**
     * Dashboard rule where priority 0 shows the card and -1 hides it. The card shows only when
     * boosting isn't restricted, privacy is available and the flag for the current mode is already
     * set: the protected flag when privacy is on, the risky flag when it is off.
     */
    public static CardRegistry.CardItem privacyCardType = new CardRegistry.CardRuleBase(PrivacyStatsCard.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            boolean show = !BoostManager.isRestricted() && cardState.privacyAvailable &&
                           ((cardState.privacyOn && PrivacyStatsCard.isProtectedPromptShown())
                         || (!cardState.privacyOn && PrivacyStatsCard.isRiskyPromptShown()));
            return show ? 0 : -1;
        }

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState state) {
            if (!BoostManager.isRestricted() && state.privacyAvailable) {
                if (state.privacyOn) {
                    return PrivacyStatsCard.updatePromptFlag(context, PrivacyStatsAdapter.Mode.TOP_PROTECTED);
                } else {
                    return PrivacyStatsCard.updatePromptFlag(context, PrivacyStatsAdapter.Mode.TOP_RISKY);
                }
            }
            return false;
        }

        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            // Privacy on maps to the protected list and privacy off to the risky list, the same
            // mapping getPriority and isAvailable use.
            PrivacyStatsAdapter.Mode state = cardState.privacyOn ? PrivacyStatsAdapter.Mode.TOP_PROTECTED :
                                                              PrivacyStatsAdapter.Mode.TOP_RISKY;
            ((PrivacyStatsCard)view).setState(state, UiUtils.getTimelineMode());
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Privacy;
        }
    };

    public static CardFactory.CardProvider privacyCardRanker = new CardFactory.BaseCardProvider(PrivacyStatsCard.class) {

        // Maps report params to a mode: null for a savings report that shows no cards, risky when
        // either scan is off, protected when the privacy scan is on, and null otherwise.
        private Mode modeFor(ReportActivity.ReportParams params) {
            Mode mode = null;
            if (params.isSavings() && !params.showsCards) {
               //don't do anything
            } else if (params.isSavingsScanOff() || params.isPrivacyScanOff()) {
                mode = Mode.TOP_RISKY;
            } else if (params.isPrivacyScanOn()) {
                mode = Mode.TOP_PROTECTED;
            }
            return mode;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            Mode mode = modeFor(params);
            // A null mode falls back to protected so the card always binds with one of the two
            // modes.
            PrivacyStatsAdapter.Mode state = mode != null ? mode : Mode.TOP_PROTECTED;
            DataMode timeline = UiUtils.getTimelineMode();
            ((PrivacyStatsCard)view).setState(state, timeline);
        }

        @Override
        public void prepare(Context context, ReportActivity.ReportParams params) {
            Mode mode = modeFor(params);
            // With a null mode, updatePromptFlag does nothing and returns false.
            PrivacyStatsCard.updatePromptFlag(context, mode);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            Mode mode = modeFor(params);
            float weight = 0.0f;
            if (!BoostManager.isRestricted()){
                if (mode == Mode.TOP_PROTECTED && isProtectedPromptShown()) {
                    if (params.isPrivacyScanOn()) {
                        weight = 0.5f;
                    }
                } else if (mode == Mode.TOP_RISKY && isRiskyPromptShown()) {
                    if (params.isSavingsScanOff()) {
                        weight = 0.25f;
                    } else if (params.isPrivacyScanOff()) {
                        weight = 1.0f;
                    }
                }
            }
            return weight;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams params) {
            // Lists the cards the report leaves out when this one is used.
            return Arrays.asList(CardFactory.CardId.Protect, CardFactory.CardId.PrivacyRequestCount,
                    CardFactory.CardId.PrivacyReport);
        }

    };

}
