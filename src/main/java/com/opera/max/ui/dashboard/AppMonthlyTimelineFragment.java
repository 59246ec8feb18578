/*
 * Fragment presenting an app's monthly usage timeline for mobile or Wi-Fi data, keeping an
 * empty-state view in step with the timeline and reporting the selected month's start to a host
 * implementing MonthlyTimelineHost. newInstance stores the data mode and card display settings as
 * arguments; onCreateView attaches listeners, app id and icon cache, then starts at the current
 * month or re-applies a kept range. setRange notifies the host before refreshing, while
 * setCurrentRange only refreshes. Between onResume and onPause, bestRange records the earliest
 * group reached for a scroll analytics event.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.listeners.TimeManagerSyncListener;
import app.ui.listeners.TimelinePageListener;
import app.ui.listeners.TimelineRangeListener;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import com.opera.max.ui.v2.timeline.AppMonthlyTimeline;
import com.opera.max.ui.v2.timeline.BaseTimelineView;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import com.opera.max.util.StatsDisplayUtils.DisplayVariant;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.TimeManager;

public class AppMonthlyTimelineFragment extends Fragment {
    private AppMonthlyTimeline timeline;
    private View emptyView;
    private MonthlyTimelineHost listener;
    private AppIconCache iconsCache;
    private TimeSpan currentRange;
    private TimeSpan bestRange;
    /**
     * Replaced in onCreate by the mode stored in the arguments, with Mobile as fallback.
     */
    private DataMode timelineMode = DataMode.Mobile;
    /**
     * Tracks whether the empty view is shown; starting true means the placeholder appears until
     * the timeline reports data.
     */
    private boolean visible = true;
    /**
     * -3 means no app id has been given; applyAppId does nothing while it holds this value.
     */
    private int appId = -3;

    /**
     * Active only while the shown month does not contain now; when a time change makes it contain
     * now, the fragment jumps to this month and notifies the host.
     */
    private TimeManager.TimeEventAdapter timeChangeListener = new TimeManager.TimeEventAdapter() {

        @Override
        public void onTimeChanged(int timeChanges) {
            if (currentRange.containsNow()) loadDefaultRangeAndRefresh();
        }
    };

    /**
     * Given to the timeline only for the current month, so live data syncing never runs for past
     * months.
     */
    private final TimeManager.TimeChangeListener dataListener = new TimeManagerSyncListener(this);

    /**
     * The host activity implements this; onAttach's cast may leave the field null, so each call
     * checks it first.
     */
    public interface MonthlyTimelineHost {
        void onTimelineCreated(AppMonthlyTimelineFragment fragment);

        void onTimelineDetached(AppMonthlyTimelineFragment fragment);

        void onRangeChanged(long selection);
    }

    // Entry points used by the timeline listeners.
    public static void callApplyVisibility(AppMonthlyTimelineFragment fragment) {
        fragment.applyVisibility();
    }

    /**
     * Lets a timeline listener reset the view to this month without exposing the private method.
     */
    public static void callLoadDefaultRangeAndRefresh(AppMonthlyTimelineFragment fragment) {
        fragment.loadDefaultRangeAndRefresh();
    }

    /**
     * index is a timeline group position; only the group with the earliest start is kept.
     */
    public static void callUpdateBestRange(AppMonthlyTimelineFragment fragment, int index) {
        fragment.updateBestRange(index);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host of another type just logs the ClassCastException, and the fragment works without
        // callbacks.
        try {
            listener = (MonthlyTimelineHost) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timelineMode = DataMode.fromBundle(getArguments(), DataMode.Mobile);
        if (listener != null)
            listener.onTimelineCreated(this);
    }

    /**
     * The mode and both card settings go into the argument bundle; onCreate and onCreateView read
     * them back with Mobile, SAVINGS and BYTES as defaults.
     */
    public static AppMonthlyTimelineFragment newInstance(DataMode mode, DisplayVariant cardViewsFormat, DisplayFormat cardBarsFormat) {
        AppMonthlyTimelineFragment fragment = new AppMonthlyTimelineFragment();
        Bundle args = new Bundle();
        mode.writeTo(args);
        cardViewsFormat.saveToBundle(args);
        cardBarsFormat.saveToBundle(args);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(ResourceIds4.appMonthlyTimelineFragment, container, false);
        emptyView = result.findViewById(ResourceIds3.resIdTimelineEmpty);
        // Restores the last known empty state on a recreated view instead of defaulting to
        // visible.
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        timeline = (AppMonthlyTimeline) result.findViewById(ResourceIds3.resIdAppMonthlyTimeline);
        timeline.setDataMode(timelineMode);
        timeline.setListener(new TimelinePageListener(this));
        timeline.setViewListener(new TimelineRangeListener(this));
        // The cache may still be null; setIconsCache forwards a later cache straight to the
        // timeline.
        timeline.setIconsCache(iconsCache);
        DisplayVariant variant = DisplayVariant.fromBundle(getArguments(), DisplayVariant.SAVINGS);
        DisplayFormat format = DisplayFormat.fromBundle(getArguments(), DisplayFormat.BYTES);
        // Pushes an app id that setAppId stored before the view existed.
        applyAppId();
        // A first view opens on this month; a recreated view keeps its range and tells the host
        // again.
        if (currentRange == null)
            loadDefaultRangeAndRefresh();
        else
            notifyAndRefresh();
        timeline.setCardDisplay(variant, format);
        return result;
    }

    private void refreshData() {
        // The current month can change while shown, so it gets dataListener; older months are
        // fixed and only need the time watcher.
        boolean isCurrentMonth = currentRange.containsNow();
        // Remove-then-conditional-add keeps the watcher registered only while the shown month does
        // not contain now.
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (!isCurrentMonth) TimeManager.getInstance().addListener(timeChangeListener);
        // Before inflation only the range and listener registration change; onCreateView applies
        // the range later.
        if (timeline != null) {
            timeline.setTimeRange(currentRange, isCurrentMonth ? dataListener : null);
            applyVisibility();
        }
    }

    private void loadDefaultRangeAndRefresh() {
        setRange(TimeSpan.thisMonth());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (null != listener)
            listener.onTimelineDetached(this);
    }

    @Override
    public void onDestroyView() {
        // The timeline listener is cleared with the view; onDestroy removes the time listener once
        // more, as setRange afterwards can register it again.
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (null != timeline) {
            timeline.setListener(null);
        }
        dispatchTimelineEvent(ActionHandler.Action.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        dispatchTimelineEvent(ActionHandler.Action.HIDE);

        // Without a group reported through callUpdateBestRange since onResume there is nothing to
        // measure, so no event is sent.
        if (bestRange == null)
            return;

        // Days between the earliest group start reached and the current range start; a positive
        // result is sent as PROGRESS on the mobile or Wi-Fi monthly event picked by timelineMode.
        long time = TimeSpan.daysBetween(bestRange.getStart(), currentRange.getStart());

        if (time > 0) {
            Analytics.create(timelineMode == DataMode.Mobile ?
                    AnalyticsEvent.APP_DETAILS_MOBILE_MONTHLY_TIMELINE_SCRL : AnalyticsEvent.APP_DETAILS_WIFI_MONTHLY_TIMELINE_SCRL)
                    .put(AnalyticsParam.PROGRESS, time)
                    .send();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dispatchTimelineEvent(ActionHandler.Action.SHOW);

        // Starts a fresh tracking period for the analytics sent from onPause.
        bestRange = null;
    }

    /**
     * Does nothing when getView() returns null or holds no timeline with this id.
     */
    private void dispatchTimelineEvent(ActionHandler.Action action) {
        View view = getView();
        if (view == null)
            return;
        BaseTimelineView timelineView = (BaseTimelineView) view.findViewById(ResourceIds3.resIdAppMonthlyTimeline);
        if (timelineView != null)
            timelineView.onAction(action);
    }

    private void updateBestRange(int index) {
        // null for an index without a group, which leaves bestRange unchanged.
        TimeSpan groupRange = timeline.getGroupRange(index);
        if (groupRange == null)
            return;

        // The smallest start wins, so bestRange ends as the earliest month reached.
        if (bestRange == null || groupRange.getStart() < bestRange.getStart())
            bestRange = groupRange;
    }

    /**
     * Reloads data for the new range without calling onRangeChanged on the host.
     */
    public void setCurrentRange(TimeSpan timeSpan) {
        currentRange = timeSpan;
        refreshData();
    }

    public void setAppId(int appId) {
        // The same id again returns early and the timeline is not touched.
        if (this.appId == appId)
            return;

        this.appId = appId;
        // Without a view the id is only stored for onCreateView.
        if (timeline != null) {
            applyAppId();
        }
    }

    /**
     * Assumes the timeline exists; it is called only from onCreateView and from setAppId after a
     * null check.
     */
    public void applyAppId() {
        if (appId == -3)
            return;

        timeline.setAppId(appId);
    }

    public void setIconsCache(AppIconCache iconsCache) {
        this.iconsCache = iconsCache;
        if (timeline != null) {
            timeline.setIconsCache(this.iconsCache);
        }
    }

    public void setRange(TimeSpan timeSpan) {
        currentRange = timeSpan;
        notifyAndRefresh();
    }

    private void notifyAndRefresh() {
        MonthlyTimelineHost listener = this.listener;
        if (listener != null) {
            // The host is given the range start time as the selection.
            listener.onRangeChanged(currentRange.getStart());
        }
        refreshData();
    }

    private void applyVisibility() {
        // The empty view follows the timeline's emptiness and is updated only when that changes.
        boolean empty = timeline.isEmpty();
        if (empty != visible) {
            visible = empty;
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
