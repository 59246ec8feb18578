package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.List;
import java.util.Map;

/**
 * The usage timeline of all apps on the main screen's timeline tabs: one group a day, newest
 * first, back to the day the timeline starts, each under a header with its date.
 */
public class MixedTimeline extends UsageTimeline {

    /**
     * The screen that hosts the timeline: a tap on some rows asks it for another tab.
     */
    public interface TabListener {
        enum TabTarget {
            PAGE_TAB_BLOCKED_APPS, PAGE_TAB_DAILY, PAGE_TAB_MONTHLY
        }

        void onTabSelected(TabTarget tabTarget);
    }

    private TabListener tabController;

    public MixedTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabController(TabListener tabController) {
        this.tabController = tabController;
    }

    private void selectTab(TabListener.TabTarget target) {
        if (tabController != null) {
            tabController.onTabSelected(target);
        }
    }

    /**
     * A tap on an app row opens the app's details on the daily tab, at the time of the row.
     */
    public static void handleItemClick(MixedTimeline timeline, TimelineGroup group, int position, long id, View view) {
        UsageTimelineData data = (UsageTimelineData) group;
        int appId = ((TimelineBuilder.AppSegment) group.getItem(position)).getAppId();
        AppDetailsActivity.launch(view.getContext(), timeline.getDataMode(), data.getDisplayVariant(), data.getDisplayFormat(), appId, id, true);
    }

    /**
     * A long tap on an app row opens the app's details on the monthly tab.
     */
    public static boolean handleItemLongClick(MixedTimeline timeline, int position, TimelineGroup group, long id, View view) {
        UsageTimelineData data = (UsageTimelineData) group;
        int appId = ((TimelineBuilder.AppSegment) group.getItem(position)).getAppId();
        AppDetailsActivity.launch(view.getContext(), timeline.getDataMode(), data.getDisplayVariant(), data.getDisplayFormat(), appId, id, false);
        return true;
    }

    /**
     * A milestone offers to rate the app or to share it.
     */
    public static void handleGroupClick(TimelineBuilder.MilestoneSegment milestone, View view) {
        Context context = view.getContext();
        if (milestone.getAction().isRateUs()) {
            IntentUtils.openStorePage(context, context.getPackageName());
        } else {
            IntentUtils.shareApp(context);
        }
    }

    /**
     * The background usage summary leads to the apps whose background data can be blocked.
     */
    public static void handleClick(MixedTimeline timeline, View view) {
        timeline.selectTab(TabListener.TabTarget.PAGE_TAB_BLOCKED_APPS);
    }

    /**
     * A savings change leads to the day's usage by app.
     */
    public static void handleActionClick(MixedTimeline timeline, View view) {
        timeline.selectTab(TabListener.TabTarget.PAGE_TAB_DAILY);
    }

    /**
     * A roaming change opens the background data settings.
     */
    public static void handleStaticClick(View view) {
        Context context = view.getContext();
        context.startActivity(BoostNotificationManager.getBackgroundDataIntent(context));
    }

    @Override
    protected View.OnClickListener createClickListener(TimelineBuilder.Segment segment, TimelineGroup group) {
        if (segment == null) {
            return null;
        }
        if (segment.isAppSegment()) {
            return new MixedTimelineItemClickListener(this, group, group.getItems().indexOf(segment), segment.getStart());
        } else if (segment.isSavingsMilestone()) {
            return new MixedTimelineGroupClickListener((TimelineBuilder.MilestoneSegment) segment);
        } else if (segment.isBackground()) {
            return new MixedTimelineClickListener(this);
        } else if (segment.isStateChange()) {
            TimelineBuilder.StateChangeSegment change = (TimelineBuilder.StateChangeSegment) segment;
            if (change.getKind() == TimelineBuilder.StateChangeSegment.RoamingKind.ROAMING) {
                return UiUtils.shouldUseCompactLayout(getContext()) ? new MixedTimelineStaticClickListener() : null;
            }
            return new MixedTimelineActionClickListener(this);
        }
        return null;
    }

    @Override
    protected View.OnLongClickListener createLongClickListener(TimelineBuilder.Segment segment, TimelineGroup group) {
        if (segment != null && segment.isAppSegment()) {
            return new MixedTimelineItemLongClickListener(this, group.getItems().indexOf(segment), group, segment.getStart());
        }
        return null;
    }

    @Override
    protected TimelineGroup createGroup(int slot) {
        return new MixedData(slot);
    }

    @Override
    protected TimeSpan createGroupRange(TimeSpan range, int slot) {
        return dayGroupRange(range, slot);
    }

    @Override
    protected View inflateGroupView(LayoutInflater inflater, ViewGroup parent, GroupState state) {
        return inflater.inflate(R.layout.timeline_group_header, parent, false);
    }

    @Override
    protected void bindGroupView(View view, int slot, TimelineGroup group) {
        TimeSpan range = group.getRange();
        if (range != null) {
            ((TextView) view.findViewById(R.id.timeline_group_date)).setText(DateUtils.formatDateTime(getContext(), range.getStart(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));
        }
    }

    @Override
    public TimelineStyles.Granularity getFormat() {
        return TimelineStyles.Granularity.DAILY;
    }

    @Override
    public TimelineStyles.Scope getMode() {
        return TimelineStyles.Scope.MIXED;
    }

    @Override
    protected WebUsage.RecordTracker createLoader(TimeSpan range, WebUsage.Notifier loadListener) {
        return WebUsageManager.getInstance(getContext()).loadSummary(range, WebUsage.UsageFilter.forCarriers(getDataMode().getCarriers()), loadListener);
    }

    private class MixedData extends UsageTimelineData {
        MixedData(int slot) {
            super(slot);
        }

        @Override
        protected TimelineBuilder.TimelineResult buildResult(Map stats, List records) {
            return TimelineBuilder.buildBlockingTimeline(stats, records, MixedTimeline.this.getDataMode());
        }
    }
}
