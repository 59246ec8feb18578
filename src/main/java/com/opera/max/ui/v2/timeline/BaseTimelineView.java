/*
 * Shows a scrolling timeline of usage segments, split into groups that each cover one time range
 * supplied by the subclass through createGroupRange. setTimeRange drops the old groups, installs a
 * fresh TimelineAdapter and adds the first group; further groups are appended one at a time when
 * the adapter calls onLoadMore, until createGroupRange returns null. The inner adapter maps each
 * segment to a numeric view type, inflates a layout for it and hands group headers and plain app
 * rows to abstract hooks. Listeners registered in onFinishInflate drive refreshGroups,
 * refreshIfStateChanged or refreshAdapter, and the REMOVE action unregisters the manager
 * listeners.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.RecyclerViewGroupAdapter;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.util.MessageHandler;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppWebRestrictions;
import com.opera.max.web.BatteryOptimizationManager;
import com.opera.max.web.CardDismissStore;
import com.opera.max.web.DataRestrictionMonitor;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.PreferenceWatcher;
import com.opera.max.web.SizedCache;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WhitelistNotifier;

import ipc.ScrollListener;

import com.opera.max.global.R;

import resources.ColorIds;
import res.LayoutIds;
import com.opera.max.ui.dashboard.StringIds;
import com.opera.max.ui.dashboard.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseTimelineView extends RecyclerView implements VisibilityListener {

    /**
     * A group's state picks its header view type in getGroupViewType (FETCHING 1, HAS_DATA 2,
     * HAS_BACKGROUND_DATA_ONLY 3, EMPTY 0), and viewTypeToState maps those numbers back.
     */
    public enum GroupState {
        FETCHING, EMPTY, HAS_DATA, HAS_BACKGROUND_DATA_ONLY
    }

    /**
     * Receives the index of the group that holds the first visible row, as computed in
     * updateCurrentHeader.
     */
    public interface OnIndexChangedListener {
        void onIndexChanged(int groupIndex);
    }

    /**
     * Wraps the listener so that index changes travel as MSG_INDEX_CHANGED messages with the group
     * index in arg1; cancelPending drops queued messages when setViewListener replaces the
     * listener.
     */
    public static class ViewListenerHandler extends MessageHandler {
        private final OnIndexChangedListener listener;

        ViewListenerHandler(OnIndexChangedListener listener) {
            this.listener = listener;
        }

        @Override
        protected boolean handleMessage(int what, int arg1, int arg2, Object obj) {
            // Only MSG_INDEX_CHANGED is handled; any other code returns false and so counts as
            // unhandled.
            switch (what) {
                case MSG_INDEX_CHANGED:
                    listener.onIndexChanged(arg1);
                    return true;
            }

            return false;
        }

        public void cancelPending() {
            removeMessages(MSG_INDEX_CHANGED);
        }

        private static final int MSG_INDEX_CHANGED = 0;
    }

    /**
     * Groups in creation order; a group's list index is also its adapter group index and the slot
     * that was passed to createGroupRange when it was built.
     */
    protected final List groups;
    /**
     * Built with size 32 in the constructor; setIconsCache sets its source and REMOVE clears it.
     */
    protected final SizedCache iconCache;
    /**
     * Last value returned by getTopState; null until topStateChanged first runs.
     */
    protected TimelineBuilder.ConnectionState currentTopState;
    /**
     * The whole range given to setTimeRange, passed to createGroupRange every time a group is
     * added.
     */
    protected TimeSpan timeRange;
    /**
     * Set by the whitelist listener before it calls refreshGroups, and cleared only when
     * refreshGroups sees at least one group apply pending work.
     */
    boolean dirty;
    /**
     * Starts as Mobile; it is read when app rows are created, when state changes are bound and in
     * getGaModeString.
     */
    private DataMode dataMode;
    private PreferenceWatcher dataUsageObserver;
    /**
     * Posts the callback's onComplete after every refreshAdapter; null when no callback is set.
     */
    private ListenerNotifier listenerNotifier;
    /**
     * Handed only to groups whose range contains the current time, see addGroup.
     */
    private TimeManager.TimeChangeListener timeListener;
    private TimeFormatListener timeFormatListener;
    /**
     * Created only when the showAds attribute is true (the default), and set to null on REMOVE, so
     * every use is null-checked.
     */
    private TimelineAdScheduler scrollController;
    /**
     * Removed from the handler queue by cancelRefresh on REMOVE and in setTimeRange.
     */
    private final Runnable refreshRunnable;
    private boolean visible;
    private ViewListenerHandler viewListenerHandler;
    /**
     * Group index last sent to the view listener; -1 makes the first computed index (always 0 or
     * more) count as a change. setTimeRange resets it.
     */
    private int lastPosition;
    private final Handler handler = new Handler();

    private final AppSettings.SettingsListenerAdapter connectionListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey settingKey, boolean isChecked) {
            // Only these two setting keys can move the top state; changes to any other key are
            // ignored.
            if (settingKey == AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED ||
                    settingKey == AppSettings.SettingKey.DISCONNECTED_BY_USER) {
                refreshIfStateChanged();
            }
        }
    };

    private final WhitelistNotifier.Listener backgroundDataListener = new WhitelistNotifier.Listener() {
        @Override
        public void onChanged() {
            // Set before refreshGroups, which clears it again only if some group actually applied
            // a change.
            dirty = true;
            refreshGroups();
        }
    };

    private final TetheringManager.TetherListener appStatusListener = new TimelineHeaderListener(this);

    private final ThirdPartyVpnManager.ThirdPartyVpnListener thirdPartyVpnListener = new TimelineVpnSyncListener(this);

    private final VpnStateManager.VpnStatusListener vpnStatusListener = new TimelineVpnStateListener(this);

    private final VpnStateManager.VpnModeListener vpnModeListener = new TimelineVpnSwitchListener(this);

    private final DataRestrictionMonitor.StateListener webStateListener = new TimelineFlagListener(this);

    private final BatteryOptimizationManager.WhitelistListener packageChangeListener = new TimelineStatusListener(this);

    private final LocaleUtils.LocaleListener localeChangeListener = new TimelineLocaleListener(this);

    private final CardDismissStore.ScreenStateListener screenStateListener = new TimelineRefreshCallback(this);

    private final AppWebRestrictions.ChangeListener trafficStatsListener = new TimelineRefreshListener(this);

    private final ScrollListener scrollListener = new TimelineRefreshTask(this);

    public BaseTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.currentTopState = null;
        this.groups = new ArrayList();
        this.dataMode = DataMode.Mobile;
        this.lastPosition = -1;
        this.refreshRunnable = new TimelineRefreshRunnable(this);
        this.iconCache = new SizedCache(32);
        // initViews runs last so that the TimeFormatListener and the TimelineAdScheduler receive a
        // view whose fields are already set.
        initViews(context, attrs);
    }

    // Static entry points that run refreshIfStateChanged() on the given view.
    public static void refreshTopState(BaseTimelineView view) {
        view.refreshIfStateChanged();
    }

    public static void updateTopState(BaseTimelineView view) {
        view.refreshIfStateChanged();
    }

    public static void checkTopState(BaseTimelineView view) {
        view.refreshIfStateChanged();
    }

    public static void syncTopState(BaseTimelineView view) {
        view.refreshIfStateChanged();
    }

    /**
     * Caches the 24-hour setting and, for change code 2 only, re-reads it and refreshes the
     * adapter just when the value flipped, so other time events cause no redraw.
     */
    private class TimeFormatListener extends TimeManager.TimeEventAdapter {
        private boolean is24Hour;

        TimeFormatListener(Context context) {
            this.is24Hour = DateFormat.is24HourFormat(context);
        }

        @Override
        public void onTimeChanged(int change) {
            if (change == 2) {
                boolean is24Hour = DateFormat.is24HourFormat(BaseTimelineView.this.getContext());
                if (this.is24Hour != is24Hour) {
                    this.is24Hour = is24Hour;
                    BaseTimelineView.this.refreshAdapter();
                }
            }
        }
    }

    /**
     * Group adapter over the groups list: each group gives one header row and one row per segment,
     * and the view type of each row decides its layout.
     */
    private class TimelineAdapter extends RecyclerViewGroupAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(BaseTimelineView.this.getContext());

        /**
         * A group index past the end returns false without reading the groups list.
         */
        private boolean isLastItemInGroup(int room, int item) {
            return room < getGroupCount() && item + 1 == getChildCount(room);
        }

        /**
         * True when the item is second to last and the last item has view type 8 (all-background
         * usage). Example: a group of 5 items whose item 4 is ALL_BACKGROUND_USAGE gives true for
         * position 3.
         */
        private boolean isFollowedByBackgroundUsage(int group, int position) {
            return group < getGroupCount() && position + 2 == getChildCount(group) && getChildViewType(group, position + 1) == 8;
        }

        @Override
        public void onLoadMore() {
            BaseTimelineView.this.addGroup();
        }

        /**
         * Segment types map to layout numbers; any type not listed, such as a plain app usage row,
         * gets 0 and is inflated as timeline_app_item.
         */
        @Override
        public int getChildViewType(int room, int item) {
            TimelineBuilder.Segment segment = (TimelineBuilder.Segment) getChild(room, item);
            switch (segment.getType()) {
                case GAP:
                    // A gap at the group's end or just before the background row is stacked (3);
                    // otherwise a long gap gets 2 and a short one 1. Example: in 4 items with a
                    // gap at 2 and background usage at 3, the gap gets 3.
                    return (isLastItemInGroup(room, item)
                            || isFollowedByBackgroundUsage(room, item))
                            ? 3
                            : (segment.isLongGap()) ? 2 : 1;
                case STATE_CHANGE:
                    return 4;
                case APP_INSTALLATION:
                    return 5;
                case SAVINGS_MILESTONE:
                    // The milestone's usage high flag picks layout 6 (milestoneMobileItem) over 7
                    // (milestoneWifiItem).
                    return ((TimelineBuilder.MilestoneSegment) segment).getUsage().getHigh()
                            ? 6
                            : 7;

                case ALL_BACKGROUND_USAGE:
                    return 8;
                case TOP_STATE:
                    return 9;
                case COVERT_STATE_CHANGE:
                    return 11;
                case BLOCKING_EVENT_STACKED:
                case BLOCKING_EVENT_STANDALONE:
                    return 10;
                case ADS:
                    return 12;
                default:
                    return 0;
            }
        }

        /**
         * Each type number from getChildViewType gets its own layout. The two milestone layouts
         * are given this timeline, and the app row takes the data mode at creation only;
         * setDataMode does not reach views already created here.
         */
        @Override
        public View createChildView(ViewGroup parent, int viewType) {
            View child = null;
            switch (viewType) {
                case 1:
                    child = this.inflater.inflate(
                            LayoutIds.gapItem, parent, false);
                    break;
                case 2:
                    child = this.inflater.inflate(
                            LayoutIds.gapLargeItem, parent, false);
                    break;
                case 3:
                    child = this.inflater.inflate(
                            LayoutIds.gapStackedItem, parent, false);
                    break;
                case 4:
                    child = this.inflater.inflate(
                            LayoutIds.stateChangeItem, parent, false);
                    break;
                case 5:
                    child = this.inflater.inflate(
                            LayoutIds.installationItem, parent, false);
                    break;
                case 6:
                    child = this.inflater.inflate(
                            LayoutIds.milestoneMobileItem, parent, false);
                    ((MilestoneView) child).setTimeline(BaseTimelineView.this);
                    break;
                case 7:
                    child = this.inflater.inflate(
                            LayoutIds.milestoneWifiItem, parent, false);
                    ((MilestoneView) child).setTimeline(BaseTimelineView.this);
                    break;

                case 8:
                    child = this.inflater.inflate(
                            LayoutIds.backgroundUsageItem, parent, false);
                    break;
                case 9:
                    child = this.inflater.inflate(
                            LayoutIds.topStateItem, parent, false);
                    break;
                case 10:
                    child = this.inflater.inflate(
                            LayoutIds.blockingItem, parent, false);
                    break;
                case 11:
                    child = this.inflater.inflate(
                            LayoutIds.covertStateChangeItem, parent, false);
                    break;
                case 12:
                    child = this.inflater.inflate(
                            LayoutIds.adsItem, parent, false);
                    break;
                default:
                    child = this.inflater.inflate(
                            R.layout.timeline_app_item, parent, false);
                    ((TimelineItemApp) child).setDataMode(BaseTimelineView.this.getDataMode());
                    break;
            }
            return child;
        }

        /**
         * Binds one row: click listeners first, then the data for the segment kind; segments not
         * handled here go to bindItemView.
         */
        @Override
        public void bindChildView(int groupIndex, int childIndex, View view, int viewType) {
            TimelineBuilder.Segment item = (TimelineBuilder.Segment) getChild(
                    groupIndex, childIndex);
            boolean isLastItemInGroup = isLastItemInGroup(groupIndex, childIndex);
            boolean isFirstAndLastInGroup = isLastItemInGroup
                    || isFollowedByBackgroundUsage(groupIndex, childIndex);
            TimelineGroup group = BaseTimelineView.this.getGroup(groupIndex);
            OnClickListener clickListener = BaseTimelineView.this.createClickListener(item, group);
            // When no listener is supplied the view is made non-clickable instead, so a recycled
            // row cannot act on a listener left from an earlier segment.
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            } else if (view.isClickable()) {
                view.setClickable(false);
            }
            OnLongClickListener longClickListener = BaseTimelineView.this.createLongClickListener(item, group);
            if (longClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            } else if (view.isLongClickable()) {
                view.setLongClickable(false);
            }
            // This matches view type 2, so the view is a TimelineItemGapLarge; both ends are
            // floored to whole minutes. Example: start 125,000 ms becomes 120,000, end 430,500
            // becomes 420,000, so the duration is 300,000 ms. Short or stacked gaps fall through
            // to bindItemView.
            if (item.isLongGap() && !isFirstAndLastInGroup) {
                long start = item.getStart();
                long off = start - (start % BaseTimelineView.MILLISECONDS_IN_MINUTE);
                long end = item.getEnd();
                ((TimelineItemGapLarge) view).setDuration((end - (end % BaseTimelineView.MILLISECONDS_IN_MINUTE)) - off);
            } else if (item.isStateChange()) {
                ((TimelineItemStateChange) view).bind(
                        (TimelineBuilder.StateChangeSegment) item,
                        BaseTimelineView.this.getDataMode(),
                        childIndex == 0,
                        childIndex + 1 >= group.getItemCount());
            } else if (item.isInstallation()) {
                ((TimelineItemMaxInstalled) view).bind(item.getStart(), BaseTimelineView.this.getFormat());
            } else if (item.isTopState()) {
                TimelineBuilder.TopStateSegment stateItem = (TimelineBuilder.TopStateSegment) item;
                TimelineItemTopState topState = (TimelineItemTopState) view;
                // Only NO_CONNECTION sets content on the top-state view; any other state returns
                // and leaves the view as it is.
                switch (stateItem.getConnectionState()) {
                    case NO_CONNECTION:
                        topState.setContent(UiUtils.isTablet(getResources()) ? StringIds.no_connection_message_tablet : StringIds.no_connection_message_phone, ColorIds.noConnectionColor);
                        return;
                    default:
                        return;
                }
            } else if (item.isSavingsMilestone()) {
                TimelineBuilder.MilestoneSegment milestone = (TimelineBuilder.MilestoneSegment) item;
                ((MilestoneView) view).bind(milestone.getTime(), milestone.getCount(), childIndex == 0, childIndex + 1 >= group.getItemCount());
            } else if (item.isCovertStateChange()) {
                ((TimelineItemCovertStateChange) view).bind((TimelineBuilder.CovertSegment) item, childIndex == 0, childIndex + 1 >= group.getItemCount());
            } else if (item.isAds()) {
                // Running count of ad segments over the whole timeline up to this row, see
                // countItemsUpTo.
                int n = BaseTimelineView.this.countItemsUpTo(groupIndex, childIndex);
                TimelineBuilder.AdSegment data = (TimelineBuilder.AdSegment) item;
                ((TimelineItemAds) view).bind(data, n);
            } else {
                BaseTimelineView.this.bindItemView(
                        item,
                        groupIndex,
                        childIndex,
                        group,
                        view,
                        viewType);
            }
        }

        /**
         * Runs the outer refreshGroups; if any group applies pending work, that calls
         * refreshAdapter, which comes back here, so the cycle stops only once applyPending returns
         * false for every group.
         */
        void refresh() {
            refreshGroups();
        }

        Object getChild(int part, int item) {
            return BaseTimelineView.this.getGroup(part).getItem(item);
        }

        /**
         * Also used by isLastItemInGroup; a group with null items reports 0.
         */
        @Override
        public int getChildCount(int room) {
            return BaseTimelineView.this.getGroup(room).getItemCount();
        }

        Object getGroupAt(int index) {
            return BaseTimelineView.this.getGroup(index);
        }

        @Override
        public int getGroupCount() {
            return BaseTimelineView.this.getGroupCount();
        }

        /**
         * Header type from the group's state; EMPTY and any other state give 0.
         */
        @Override
        public int getGroupViewType(int index) {
            TimelineGroup group = (TimelineGroup) getGroupAt(index);
            switch (group.getState()) {
                case FETCHING:
                    return 1;
                case HAS_DATA:
                    return 2;
                case HAS_BACKGROUND_DATA_ONLY:
                    return 3;
                default:
                    return 0;
            }
        }

        @Override
        public int getGroupHeaderTypeCount() {
            // Matches the four header numbers 0 to 3 returned by getGroupViewType.
            return 4;
        }

        private GroupState viewTypeToState(int viewType) {
            switch (viewType) {
                case 1:
                    return GroupState.FETCHING;
                case 2:
                    return GroupState.HAS_DATA;
                case 3:
                    return GroupState.HAS_BACKGROUND_DATA_ONLY;
                default:
                    return GroupState.EMPTY;
            }
        }

        /**
         * Turns the header type back into a GroupState so the subclass inflates by state, not by
         * number.
         */
        @Override
        public View createGroupView(ViewGroup parent, int viewType) {
            return BaseTimelineView.this.inflateGroupView(
                    this.inflater,
                    parent,
                    viewTypeToState(viewType));
        }

        @Override
        public void bindGroupView(int groupIndex, View view, int viewType) {
            TimelineGroup group = BaseTimelineView.this.getGroup(groupIndex);
            // Headers are made non-clickable before the subclass binds, which may enable them
            // again.
            view.setClickable(false);
            BaseTimelineView.this.bindGroupView(view, groupIndex, group);
        }
    }

    /**
     * LooperTask whose run calls onComplete on the stored callback; refreshAdapter posts it and
     * setListener cancels it when the callback changes.
     */
    public static class ListenerNotifier extends LooperTask {
        private final TimelineBuilder.Callback listener;

        ListenerNotifier(TimelineBuilder.Callback listener) {
            this.listener = listener;
        }

        @Override
        protected void runTask() {
            this.listener.onComplete();
        }
    }

    /**
     * Holds one time range and its segments. The state starts EMPTY and becomes FETCHING in
     * fetchRange; subclasses fill items in load and apply them in applyPending. trailingCount and
     * visibleCount are cached totals used when a count reaches the last item.
     */
    public abstract class TimelineGroup {
        protected TimeSpan range;
        protected TimeManager.TimeChangeListener timeCallback;
        protected List items;
        protected boolean enabled;
        boolean dirty;
        GroupState state;
        private int trailingCount;
        private int visibleCount;
        final int kind;

        /**
         * Top-state rows always count; a state change counts only when it is marked last or ends a
         * run of consecutive state changes; all other segments never count. Example: [S, S, app,
         * S] counts positions 1 and 3 only.
         */
        private boolean shouldShowItem(int pos, boolean isLastItemInGroup) {
            TimelineBuilder.Segment item = (TimelineBuilder.Segment) items.get(pos);
            if (item.isTopState()) {
                return true;
            }
            if (item.isStateChange()) {
                return isLastItemInGroup
                        || ((pos + 1) >= items.size())
                        || !((TimelineBuilder.Segment) items.get(pos + 1)).isStateChange();
            } else {
                return false;
            }
        }

        TimelineGroup(int kind) {
            this.state = GroupState.EMPTY;
            this.kind = kind;
        }

        /**
         * The state becomes FETCHING before isUpdated is asked, and the adapter refreshes only
         * when that returns true.
         */
        public void fetchRange(TimeSpan range, TimeManager.TimeChangeListener listener) {
            this.state = GroupState.FETCHING;
            this.range = range;
            this.timeCallback = listener;
            if (isUpdated()) {
                BaseTimelineView.this.refreshAdapter();
            }
        }

        /**
         * True when no range is set or the range contains the current time.
         */
        boolean needsLoad() {
            return this.range == null || this.range.containsNow();
        }

        public abstract void load();

        public List getItems() {
            return this.items;
        }

        public TimelineBuilder.Segment getItem(int position) {
            return ((TimelineBuilder.Segment) this.items.get(position));
        }

        int getItemCount() {
            // Null items count as an empty group, so the adapter can show a group before it has
            // loaded.
            return this.items == null ? 0 : this.items.size();
        }

        int getKind() {
            return this.kind;
        }

        GroupState getState() {
            return this.state;
        }

        TimeSpan getRange() {
            return this.range;
        }

        public abstract boolean isUpdated();

        protected abstract boolean applyPending();

        public abstract void setVisible(boolean visible);

        void setTrailingCount(int count) {
            // Negative counts are ignored and the previous value is kept.
            if (count >= 0) {
                this.trailingCount = count;
            }
        }

        int getTrailingCount() {
            return this.trailingCount;
        }

        /**
         * Passes false, so each state change is judged only by the item after it; items must be
         * non-null here.
         */
        void recountVisible() {
            this.visibleCount = 0;

            for (int i = 0; i < this.items.size(); ++i) {
                if (shouldShowItem(i, false)) {
                    ++this.visibleCount;
                }
            }
        }

        /**
         * Counts ad segments from 0 through position inclusive; for the last position or past it,
         * the stored trailingCount is returned instead. Null items or a negative position give 0.
         * Example: [app, ad, app, ad, app] at position 3 gives 2, and at position 4 gives
         * trailingCount.
         */
        int countStateChangesUpTo(int position) {
            if (items == null || position < 0) {
                return 0;
            }

            if (position + 1 >= items.size()) {
                return trailingCount;
            }

            int count = 0;
            for (int i = 0; i <= position; ++i) {
                if (((TimelineBuilder.Segment) items.get(i)).isAds()) {
                    count += 1;
                }
            }

            return count;
        }

        /**
         * The item at position itself is treated as last, so a state change there counts even if a
         * state change follows. Example: [S, S, app] at position 0 gives 1, while recountVisible
         * would not count that S.
         */
        int countVisibleUpTo(int position) {
            if (this.items == null || position < 0) {
                return 0;
            }

            if (position + 1 >= items.size()) {
                return this.visibleCount;
            }

            int count = 0;
            for (int i = 0; i <= position; ++i) {
                boolean isLastItemInGroup = i == position;
                if (shouldShowItem(i, isLastItemInGroup)) {
                    ++count;
                }
            }
            return count;
        }

        int getVisibleCount() {
            return this.visibleCount;
        }
    }

    /**
     * Used to floor gap bounds to whole minutes in bindChildView.
     */
    private static final long MILLISECONDS_IN_MINUTE = 60000L;

    public abstract TimelineStyles.ViewMode getType();

    public abstract TimelineStyles.Scope getMode();

    public abstract TimelineStyles.Granularity getFormat();

    public DataMode getDataMode() {
        return this.dataMode;
    }

    public boolean isVisible() {
        return this.visible;
    }

    private void cancelRefresh() {
        this.handler.removeCallbacks(this.refreshRunnable);
    }

    /**
     * Calls load on every current group; used by REMOVE and by setTimeRange before the old groups
     * are dropped.
     */
    private void updateGroups() {
        for (int i = 0; i < this.groups.size(); i++) {
            ((TimelineGroup) this.groups.get(i)).load();
        }
    }

    /**
     * The next slot is the current group count; a null range from createGroupRange stops the
     * timeline from growing, so later onLoadMore calls do nothing.
     */
    private void addGroup() {
        int index = getGroupCount();
        TimeSpan groupRange = createGroupRange(timeRange, index);
        if (groupRange == null) {
            return;
        }

        TimelineGroup group = createGroup(this.groups.size());
        // Visibility is set before the fetch, and the group joins the list only after fetchRange,
        // so the final refreshAdapter is what makes the adapter see the new group.
        group.setVisible(this.visible);
        group.fetchRange(groupRange, groupRange.containsNow() ? timeListener : null);
        this.groups.add(group);
        refreshAdapter();
    }

    /**
     * Sums trailingCount of the groups before the given one (position clamped to the group count),
     * then adds the in-group ad count when the index is a real group. Example: earlier trailing
     * counts 2 and 1, and ads at child 1 and 3 of a 6-item group 2 with childIndex 4, give 2 + 1 +
     * 2 = 5.
     */
    private int countItemsUpTo(int position, int childIndex) {
        int index;
        int count = 0;

        if (position > groups.size()) {
            index = groups.size();
        } else {
            index = position;
        }

        for (int i = 0; i < index; ++i) {
            TimelineGroup group = (TimelineGroup) groups.get(i);
            count += group.getTrailingCount();
        }

        if (index >= 0 && index < groups.size()) {
            TimelineGroup group = (TimelineGroup) groups.get(index);
            return count + group.countStateChangesUpTo(childIndex);
        }

        return count;
    }

    /**
     * Groups are marked dirty and refreshed only when getTopState returns something new.
     */
    private void refreshIfStateChanged() {
        if (topStateChanged()) {
            markGroupsDirty();
            refreshGroups();
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        // The casts to LinearLayoutManager in updateCurrentHeader and addHeaderView rely on this
        // manager.
        setLayoutManager(new LinearLayoutManager(context));
        this.timeFormatListener = new TimeFormatListener(context);
        this.dataUsageObserver = new PreferenceWatcher(context) {
            @Override
            public void onValueChanged(AppManager preferences) {
                BaseTimelineView.this.refreshAdapter();
            }
        };

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Tv);
        boolean showAds = a.getBoolean(StyleableIds.Tv_showAds, true);
        // The styled attributes are recycled as soon as showAds has been read.
        a.recycle();

        if (showAds) {
            scrollController = new TimelineAdScheduler(this);
        }
    }

    private TimelineAdapter getUpdatesAdapter() {
        return (TimelineAdapter) getAdapter();
    }

    private void refreshGroups() {
        boolean applied = false;
        for (int i = 0; i < this.groups.size(); i++) {
            // Uses |= rather than ||, so applyPending runs on every group even after one returns
            // true.
            applied |= ((TimelineGroup) this.groups.get(i)).applyPending();
        }

        if (applied) {
            this.dirty = false;
            refreshAdapter();
        }
    }

    /**
     * Finds the group of the first visible row and reports it once per change.
     */
    private void updateCurrentHeader() {
        RecyclerViewGroupAdapter adapter = getUpdatesAdapter();
        if (adapter != null) {
            int firstVisibleItem;
            int count;

            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager != null) {
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            } else {
                firstVisibleItem = -1;
            }

            if (firstVisibleItem != -1) {
                // Header views sit before the group rows, so they are subtracted; a negative
                // result means a header is on top and group 0 is reported. Example: with 2
                // headers, first visible 1 gives -1, so group 0; first visible 5 gives group row
                // 3.
                int count2 = firstVisibleItem - adapter.getHeaderCount();

                RecyclerViewGroupAdapter.GroupPosition pos;
                if (count2 < 0) {
                    pos = null;
                } else {
                    pos = adapter.getGroupPositionForItem(count2);
                }

                if (pos != null) {
                    count = pos.getGroup();
                } else {
                    count = 0;
                }

                // lastPosition is updated even with no view listener, so a listener set later
                // hears only the next change.
                if (count >= 0 && count != this.lastPosition) {
                    this.lastPosition = count;
                    if (this.viewListenerHandler != null) {
                        this.viewListenerHandler.sendMessage(
                                ViewListenerHandler.MSG_INDEX_CHANGED,
                                this.lastPosition,
                                0,
                                null);
                    }
                }
            }
        }
    }

    private void setGroupsVisible(boolean visible) {
        for (int i = 0; i < this.groups.size(); i++) {
            ((TimelineGroup) this.groups.get(i)).setVisible(visible);
        }
    }

    /**
     * Called with the current group count, which is also the new group's index.
     */
    protected abstract TimelineGroup createGroup(int i);

    /**
     * Default gives no summary; subclasses may override.
     */
    protected TimelineBuilder.UsageGroup createSummary(List segments, Map map) {
        return null;
    }

    protected abstract TimeSpan createGroupRange(TimeSpan timeSpan, int i);

    /**
     * Slot 0 is the range itself; each later slot is the day before, until the day that holds
     * the timeline's start.
     */
    protected TimeSpan dayGroupRange(TimeSpan range, int slot) {
        if (slot == 0) {
            return range;
        }
        // Example: slot 3 gives the day three days before the range's start day.
        long dayStart = TimeSpan.addDays(TimeSpan.startOfDay(range.getStart()), -slot);
        long origin = getTimelineOrigin();
        // Unknown origin (0 or less) ends the list; so does a day that ends at or before the
        // origin. If the origin lies inside day D-3, slot 3 is returned and slot 4 gives null.
        if (origin <= 0L || TimeSpan.addDays(dayStart, 1) <= origin) {
            return null;
        }
        // The second argument is the day's length, taken from addDays rather than a fixed 24
        // hours.
        return new TimeSpan(dayStart, TimeSpan.addDays(dayStart, 1) - dayStart);
    }

    protected abstract View inflateGroupView(LayoutInflater layoutInflater, ViewGroup viewGroup, GroupState groupState);

    protected abstract void bindGroupView(View view, int i, TimelineGroup timelineGroup);

    protected abstract void bindItemView(TimelineBuilder.Segment segment, int i, int i2, TimelineGroup timelineGroup, View view, int i3);

    protected abstract OnClickListener createClickListener(TimelineBuilder.Segment segment, TimelineGroup timelineGroup);

    // Earliest positive start time known to the settings or the usage history.
    protected long getTimelineOrigin() {
        long settingsStart = AppSettings.getInstance(getContext()).getFirstInstall();
        long historyStart = WebUsageManager.getInstance(getContext()).getDataCounter();
        if (settingsStart > 0L && historyStart > 0L) {
            return Math.min(settingsStart, historyStart);
        }
        if (settingsStart > 0L) {
            return settingsStart;
        }
        // When neither value is positive this returns historyStart, which is then 0 or less, so
        // dayGroupRange gives null for every slot after 0.
        return historyStart;
    }

    public TimeSpan getGroupRange(int position) {
        // An index out of range gives null instead of an exception.
        if (position >= 0 && position < getGroupCount()) {
            return getGroup(position).getRange();
        }
        return null;
    }

    public int getItemCount() {
        if (getUpdatesAdapter() != null) {
            return getUpdatesAdapter().getHeaderOffsetTotal();
        }
        return 0;
    }

    public TimelineGroup getGroup(int position) {
        // Invalid positions throw, as ArrayList.get does.
        return (TimelineGroup) this.groups.get(position);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    /**
     * Maps a flat adapter position to a group and child: a header gives its TimelineGroup, a row
     * gives its Segment, and no adapter or an unmapped position gives null.
     */
    public Object getItem(int position) {
        TimelineAdapter adapter = getUpdatesAdapter();
        if (adapter == null) {
            return null;
        }

        RecyclerViewGroupAdapter.GroupPosition pos = adapter.getGroupPositionForItem(position);
        if (pos == null) {
            return null;
        }

        if (pos.isGroupHeader()) {
            return adapter.getGroupAt(pos.getGroup());
        } else {
            return adapter.getChild(pos.getGroup(), pos.getChild());
        }
    }

    @Override
    public void onAction(Action action) {
        switch (action) {
            // SHOW forwards visibility to the ad scheduler and every group, then lets
            // refreshGroups apply pending changes; HIDE only forwards and does not refresh.
            case SHOW:
                this.visible = true;
                if (this.scrollController != null) {
                    this.scrollController.setVisible(true);
                }

                setGroupsVisible(true);
                refreshGroups();
                return;
            case HIDE:
                this.visible = false;
                if (this.scrollController != null) {
                    this.scrollController.setVisible(false);
                }

                setGroupsVisible(false);
                return;
            case REMOVE:
                // REMOVE unregisters the manager listeners, stops the preference watcher, cancels
                // queued refreshes, loads the groups, clears icons and releases the ad scheduler;
                // nulling it makes all later ad calls skip.
                AppSettings.getInstance(getContext()).removeListener(this.connectionListener);
                AppManager.getInstance(getContext()).removeListener(this.scrollListener);
                AppManager.getInstance(getContext()).removeListener(this.trafficStatsListener);
                CardDismissStore.getInstance().removeListener(this.screenStateListener);
                LocaleUtils.getInstance().removeListener(this.localeChangeListener);
                TimeManager.getInstance().removeListener(this.timeFormatListener);
                this.dataUsageObserver.stop();
                VpnStateManager.getInstance(getContext()).removeModeListener(this.vpnModeListener);
                VpnStateManager.getInstance(getContext()).removeStatusListener(this.vpnStatusListener);
                ThirdPartyVpnManager.getInstance().removeListener(this.thirdPartyVpnListener);
                TetheringManager.getInstance(getContext()).removeListener(this.appStatusListener);
                DataRestrictionMonitor.getInstance(getContext()).removeListener(this.webStateListener);
                BatteryOptimizationManager.getInstance().removeListener(this.packageChangeListener);
                WhitelistNotifier.getInstance().removeListener(this.backgroundDataListener);
                cancelRefresh();
                updateGroups();
                this.iconCache.clear();
                if (this.scrollController != null) {
                    this.scrollController.release();
                    this.scrollController = null;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The first call installs the adapter; later calls refresh through it. The completion callback
     * is posted either way.
     */
    protected void refreshAdapter() {
        TimelineAdapter updatesAdapter = getUpdatesAdapter();
        if (updatesAdapter == null) {
            setAdapter(new TimelineAdapter());
        } else {
            updatesAdapter.refresh();
        }

        if (this.listenerNotifier != null) {
            this.listenerNotifier.post();
        }
    }

    public void setDataMode(DataMode mode) {
        // Only stores the mode; existing rows are not rebound.
        this.dataMode = mode;
    }

    protected void notifyGroupChanged(TimelineGroup changedGroup) {
        // Asks the ad scheduler to insert ads into the given group; does nothing when ads are off.
        if (scrollController != null) {
            scrollController.insertAds(changedGroup);
        }
    }

    public int getCount() {
        if (getUpdatesAdapter() == null) {
            return 0;
        }

        return getUpdatesAdapter().getItemCount();
    }

    /**
     * Example: privacy, Wifi, DAILY and APP_SPECIFIC give "PRIVACY_WIFI_DAILY_APP"; non-privacy
     * Mobile MONTHLY gives "MOBILE_MONTHLY". Any granularity other than DAILY gives MONTHLY, and
     * other data modes add no part.
     */
    public String getGaModeString() {
        StringBuilder builder = new StringBuilder();
        if (getType().isPrivacy()) {
            builder.append("PRIVACY_");
        }
        if (getDataMode() == DataMode.Mobile) {
            builder.append("MOBILE_");
        } else if (getDataMode() == DataMode.Wifi) {
            builder.append("WIFI_");
        }
        builder.append(getFormat() == TimelineStyles.Granularity.DAILY ? "DAILY" : "MONTHLY");
        if (getMode() == TimelineStyles.Scope.APP_SPECIFIC) {
            builder.append("_APP");
        }
        return builder.toString();
    }

    protected TimelineBuilder.ConnectionState getTopState() {
        // With this default, topStateChanged compares null with null and stays false unless a
        // subclass overrides it.
        return null;
    }

    public boolean isEmpty() {
        TimelineAdapter adapter = getUpdatesAdapter();
        return adapter == null || adapter.getGroupCount() == 0;
    }

    protected void refreshIfUpdated() {
        boolean updated = false;
        for (int i = 0; i < this.groups.size(); i++) {
            // |= keeps isUpdated running on every group, not only up to the first true.
            updated |= ((TimelineGroup) this.groups.get(i)).isUpdated();
        }

        if (updated) {
            refreshAdapter();
        }
    }

    public void resetAndRefresh() {
        // Same steps as refreshIfStateChanged, without the top-state check.
        markGroupsDirty();
        refreshGroups();
    }

    public void addHeaderView(View view) {
        int firstVisibleItem;

        if (getUpdatesAdapter() == null) {
            return;
        }

        // The first visible position is read before the header is inserted and passed to scrollToPosition after
        // the insertion.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        } else {
            firstVisibleItem = -1;
        }

        // The new header always goes in front of any existing ones.
        getUpdatesAdapter().addHeaderView(0, view);

        if (firstVisibleItem != -1) {
            scrollToPosition(firstVisibleItem);
        }

        // Headers shift the row positions, so the current group is worked out again.
        updateCurrentHeader();
    }

    public void removeHeaderView(View view) {
        if (getUpdatesAdapter() == null) {
            return;
        }

        getUpdatesAdapter().removeHeaderView(view);
    }

    public void scrollToTop() {
        RecyclerViewGroupAdapter adapter = getUpdatesAdapter();
        // Does nothing when there is no adapter or it has no rows.
        if (adapter != null && adapter.getItemCount() > 0) {
            scrollToPosition(0);
            updateCurrentHeader();
        }

    }

    public void markGroupsDirty() {
        for (int i = 0; i < this.groups.size(); i++) {
            ((TimelineGroup) this.groups.get(i)).dirty = true;
        }
    }

    public void setTimeRange(TimeSpan timeRange, TimeManager.TimeChangeListener timeListener) {
        this.timeRange = timeRange;
        this.timeListener = timeListener;
        // The old groups are loaded once more before they are dropped, and queued refreshes are
        // cancelled so none runs against the new range.
        updateGroups();
        this.groups.clear();
        cancelRefresh();
        this.lastPosition = -1;
        // A new adapter drops old header views and cached row positions before the first group is
        // added.
        setAdapter(new TimelineAdapter());
        addGroup();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        AppSettings.getInstance(getContext()).addListener(this.connectionListener);
        LocaleUtils.getInstance().addListener(this.localeChangeListener);
        CardDismissStore.getInstance().addListener(this.screenStateListener);
        AppManager.getInstance(getContext()).addListener(this.trafficStatsListener);
        AppManager.getInstance(getContext()).addScrollListener(this.scrollListener);
        TimeManager.getInstance().addListener(this.timeFormatListener);
        this.dataUsageObserver.start();
        WhitelistNotifier.getInstance().addListener(this.backgroundDataListener);
        setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running sum of the dy values seen since this listener was set, passed to the ad
            // scheduler on each scroll.
            private int totalScrollY;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalScrollY += dy;
                updateCurrentHeader();
                if (scrollController != null) {
                    scrollController.onScrolled(totalScrollY);
                }
            }
        });
        TetheringManager.getInstance(getContext()).addListener(this.appStatusListener);
        ThirdPartyVpnManager.getInstance().addListener(this.thirdPartyVpnListener);
        VpnStateManager.getInstance(getContext()).addStatusListener(this.vpnStatusListener);
        VpnStateManager.getInstance(getContext()).addModeListener(this.vpnModeListener);
        DataRestrictionMonitor.getInstance(getContext()).addListener(this.webStateListener);
        BatteryOptimizationManager.getInstance().addListener(this.packageChangeListener);
    }

    public void setIconsCache(AppIconCache cache) {
        this.iconCache.setSource(cache);
    }

    protected View.OnLongClickListener createLongClickListener(TimelineBuilder.Segment segment, TimelineGroup timelineGroup) {
        return null;
    }

    public void setListener(TimelineBuilder.Callback listener) {
        // Setting the same callback again changes nothing; a different one cancels the old
        // notifier's pending post, and null leaves no notifier.
        if (this.listenerNotifier != null) {
            if (this.listenerNotifier.listener == listener) {
                return;
            }

            this.listenerNotifier.cancel();
            this.listenerNotifier = null;
        }

        if (listener != null) {
            this.listenerNotifier = new ListenerNotifier(listener);
        }
    }

    public void setViewListener(OnIndexChangedListener listener) {
        // Same replace rule as setListener: the same listener is kept, another one cancels queued
        // index messages first.
        if (this.viewListenerHandler != null) {
            if (this.viewListenerHandler.listener == listener) {
                return;
            }

            viewListenerHandler.cancelPending();
            viewListenerHandler = null;
        }

        if (listener != null) {
            this.viewListenerHandler = new ViewListenerHandler(listener);
        }
    }

    /**
     * ConnectionState is switched on as an enum, so != compares values. currentTopState is updated
     * on every call, so a second call right after the first returns false.
     */
    protected boolean topStateChanged() {
        TimelineBuilder.ConnectionState oldState = this.currentTopState;
        this.currentTopState = getTopState();
        return this.currentTopState != oldState;
    }
}
