/*
 * Shows one app's daily data-usage timeline as a single group whose view is an app details card.
 * setAppId records the uid, binds the card and requests a refresh. createLoader then loads a usage
 * summary filtered to that uid and to the current data mode's carriers, and AppDailyData turns the
 * loaded stats and records into segments while keeping the card's summary variant, format and
 * enabled state in step. The card is created in onFinishInflate, so any method that touches
 * detailsCard must not run before inflation finishes. Variant clicks from the card expand it and
 * push the chosen options to every usage group.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.grace.SavingsSummaryCard;
import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.dashboard.AppDetailsCard2;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.v2.timeline.TimelineBuilder.AppSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.InstallSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.StateChangeSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.ui.v2.timeline.TimelineStyles.Granularity;
import com.opera.max.ui.v2.timeline.TimelineStyles.Scope;
import com.opera.max.util.Clock;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;
import com.opera.max.webapps.WebAppManager;

import java.util.List;
import java.util.Map;

import res.Ids;
import res.LayoutIds;

public class AppDailyTimeline extends UsageTimeline implements SavingsSummaryCard.SummaryListener {
    // -3 means no app is set
    private int appId = -3;
    /**
     * Null until onFinishInflate. After that it is returned as the view for every group.
     */
    protected AppDetailsCard2 detailsCard;
    /**
     * Set in setAppId from whether AppManager has a web app entry for the uid, and passed to
     * TimelineBuilder.buildAppTimeline when segments are built.
     */
    private boolean isWebApp;

    public AppDailyTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void resetDetailsCard(View v) {
        // Clears the card's usage duration to zero.
        detailsCard.setUsageDuration(0L);
    }

    private static void openBoostSettings(View v) {
        Context context = v.getContext();
        // Starts the background-data settings intent from the tapped view's context.
        context.startActivity(BoostNotificationManager.getBackgroundDataIntent(context));
    }

    private void openIntroduction(View v) {
        IntroductionActivity.start(getContext());
    }

    /**
     * Inflates a SmartMenu without a parent and gives it a MenuItemListener that holds the launch
     * intent. It shows the menu at the menu_anchor view inside v and always returns true.
     */
    private boolean showAppMenu(final Intent intent, View v) {
        final Context context = getContext();
        SmartMenu menu = (SmartMenu) LayoutInflater.from(context).inflate(LayoutIds.smart_menu, null);

        menu.setItemSelectedListener(new MenuItemListener(this, context, intent));
        menu.setTrackAnchorPosition(false);
        menu.show(v.findViewById(Ids.menu_anchor));

        return true;
    }

    /**
     * Static bridges that forward to the private handlers of a given timeline, so callers outside
     * this class can reach them.
     */
    public static void onBoostClick(View v) {
        openBoostSettings(v);
    }

    public static void onResetClick(AppDailyTimeline timeline, View v) {
        timeline.resetDetailsCard(v);
    }

    public static void onIntroClick(AppDailyTimeline timeline, View v) {
        timeline.openIntroduction(v);
    }

    public static boolean onAppMenuClick(AppDailyTimeline timeline, Intent intent, View v) {
        return timeline.showAppMenu(intent, v);
    }

    public void setCardDisplay(StatsDisplayUtils.DisplayVariant v, StatsDisplayUtils.DisplayFormat f) {
        detailsCard.setSummaryCardFormat(v, f);
    }

    /**
     * Every slot gets an AppDailyData, but only slot 0 receives a range in createGroupRange.
     */
    @Override
    protected TimelineGroup createGroup(int slot) {
        return new AppDailyData(slot);
    }

    /**
     * Ignores the inflater and state and returns the single details card, so the card itself acts
     * as the group view.
     */
    @Override
    protected View inflateGroupView(LayoutInflater inflater, ViewGroup groups, GroupState state) {
        return detailsCard;
    }

    /**
     * Chooses the tap handler by segment kind. App segments always get one. A roaming state change
     * gets a default listener only in compact layout. An installation segment gets one only when
     * it is a placeholder. A null segment and every other case get null.
     */
    @Override
    protected View.OnClickListener createClickListener(Segment segment, TimelineGroup group) {
        if (segment != null) {
            if (segment.isAppSegment()) {
                return new AppDailyClickListener(this);

            } else if (segment.isStateChange()) {

                StateChangeSegment segment1 = (StateChangeSegment) segment;

                // Only ROAMING is handled; every other state-change kind drops out of the switch
                // and ends with null.
                switch (segment1.getKind()) {
                    case ROAMING:
                        if (UiUtils.shouldUseCompactLayout(getContext())) {
                            return new AppDailyDefaultClickListener();
                        }
                        break;
                }

            } else if (segment.isInstallation()) {
                InstallSegment installSegment = (InstallSegment) segment;
                if (installSegment.isPlaceholder()) {
                    return new AppDailyDetailClickListener(this);
                }
            }
        }
        return null;
    }

    /**
     * Special uids (placeholder ids among them) get no listener. Other apps need visible AppInfo,
     * must be system apps or run with automatic time off, and need a launch intent.
     */
    @Override
    protected View.OnLongClickListener createLongClickListener(Segment segment, TimelineGroup group) {
        if (segment != null && segment.isAppSegment()) {
            int appId = ((AppSegment) segment).getAppId();
            if (AppManager.isNoUid(appId)) {
                TimelineBuilder.TrafficSegment.isPlaceholderId(appId);
            } else {
                AppManager appManager = AppManager.getInstance(getContext());
                AppManager.AppInfo appInfo = appManager.getAppByUid(appId);

                if (appInfo != null && !appInfo.isHidden() && (appInfo.isSystemApp() ||
                        !Clock.isAutoTimeEnabled(getContext()))) {
                    // When no launch intent can be built, the segment gets no long-click handler.
                    Intent intent = IntentUtils.createLaunchIntent(getContext(), appManager, appInfo.getPackageName());
                    if (intent != null) {
                        return new AppDailyLongClickListener(this, intent);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onAction(VisibilityListener.Action a) {
        super.onAction(a);
        // The base timeline handles the action first, then the details card receives the same
        // action.
        detailsCard.onAction(a);
    }

    @Override
    protected TimeSpan createGroupRange(TimeSpan range, int groupSlot) {
        // Only slot 0 gets the full range; other slots get null. UsageTimelineData.isUpdated
        // returns false for a null range, so only the first group loads data.
        return (groupSlot == 0) ? range : null;
    }

    @Override
    public void onVariantClick(StatsDisplayUtils.DisplayVariant v, StatsDisplayUtils.DisplayFormat f) {
        // Expands the card, then applies the chosen variant and format to each usage group. A
        // group refreshes the adapter only when its options actually change.
        detailsCard.expandSummaryCard();
        for (TimelineGroup group : (List<TimelineGroup>) groups) {
            if (group instanceof UsageTimelineData) {
                ((UsageTimelineData) group).setDisplayOptions(v, f);
            }
        }
    }

    @Override
    public void setDataMode(DataMode mode) {
        super.setDataMode(mode);
        // The card's timeline follows the new data mode after the base class has applied it.
        detailsCard.setTimeline(mode);
    }

    @Override
    public void onSummaryCardChanged(StatsDisplayUtils.DisplayVariant v, StatsDisplayUtils.DisplayFormat f) {

    }

    public int getAppId() {
        return appId;
    }

    @Override
    public Granularity getFormat() {
        return Granularity.DAILY;
    }

    @Override
    public Scope getMode() {
        return Scope.APP_SPECIFIC;
    }

    @Override
    public void setTimeRange(TimeSpan range, TimeManager.TimeChangeListener changeListener) {
        // The card binds the range together with the caller's change listener, while the base
        // class receives null in place of that listener.
        detailsCard.bindUsage(range, changeListener);
        super.setTimeRange(range, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated with this view as the parent for layout parameters but not attached; it is
        // attached later as the group view through inflateGroupView. The timeline registers itself
        // as the card's summary listener so it receives variant clicks.
        detailsCard = (AppDetailsCard2) LayoutInflater.from(getContext())
                .inflate(LayoutIds.app_details_card, this, false);
        detailsCard.setSummaryCardListener(this);
    }

    @Override
    protected void bindGroupView(View v, int groupSlot, TimelineGroup group) {

    }

    @Override
    protected WebUsage.RecordTracker createLoader(TimeSpan range, WebUsage.Notifier loadListener) {
        // Returns null while no app is set, so groups load nothing until setAppId runs. Otherwise
        // it loads a summary for the uid and the data mode's carriers, and loadListener is
        // notified when the data changes.
        WebUsage.RecordTracker loader = null;
        if (appId == -3)
            return loader;

        WebUsage.UsageFilter op = WebUsage.UsageFilter.forUid(appId, getDataMode().getCarriers());
        WebUsageManager usman = WebUsageManager.getInstance(getContext());
        loader = usman.loadSummary(range, op, loadListener);
        return loader;
    }

    /**
     * Does nothing when the uid is unchanged, so repeating the same uid neither rebinds the card
     * nor refreshes. For a new uid it stores the id and the web-app flag, binds the card with the
     * entry (null for a regular app), then asks for a refresh.
     */
    public void setAppId(int Uid) {
        if (appId != Uid) {
            appId = Uid;
            AppManager appManager = AppManager.getInstance(getContext());
            WebAppManager.WebAppEntry webApp = appManager.getWebAppEntry(Uid);
            isWebApp = webApp != null;
            detailsCard.bindApp(Uid, webApp);
            refreshIfUpdated();
        }
    }

    private class AppDailyData extends UsageTimelineData {
        AppDailyData(int slot) {
            super(slot);
        }

        /**
         * Builds the segments, then copies the card's current variant and format onto this group
         * so a rebuilt group matches what the card shows.
         */
        @Override
        protected TimelineResult buildResult(Map stats, List records) {
            TimelineResult tr = TimelineBuilder.buildAppTimeline(stats, records,
                    AppDailyTimeline.this.getDataMode(), AppDailyTimeline.this.isWebApp);

            StatsDisplayUtils.DisplayVariant v = AppDailyTimeline.this.detailsCard.getSummaryCardDisplayVariant();
            StatsDisplayUtils.DisplayFormat f = AppDailyTimeline.this.detailsCard.getSummaryCardDisplayFormat();
            setDisplayOptions(v, f);

            // The summary is enabled only when the loaded stats are non-empty.
            AppDailyTimeline.this.detailsCard.setSummaryEnabled(!stats.isEmpty());

            return tr;
        }

        /**
         * Updates the card first, then the group. The group refreshes the adapter only when the
         * options differ.
         */
        @Override
        public void setDisplayOptions(StatsDisplayUtils.DisplayVariant v, StatsDisplayUtils.DisplayFormat f) {
            AppDailyTimeline.this.detailsCard.setSummaryVariant(v, f);
            super.setDisplayOptions(v, f);
        }
    }
}
