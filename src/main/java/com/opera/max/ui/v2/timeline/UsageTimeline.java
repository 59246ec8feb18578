/*
 * Base for data-usage timelines. Each UsageTimelineData group owns a WebUsage record tracker
 * created by the subclass's createLoader. When the group is active and something is dirty, it
 * copies the tracker's stats and records and turns them into segments through the subclass's
 * buildResult. It then adds a top-state segment, roaming flags, an install or end marker and a
 * background-usage summary, sets the group state and recomputes the peaks that scale app rows.
 * bindItemView passes those peaks and the group's display variant and format to each row, and
 * tracker callbacks re-run this process and refresh the adapter.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineBuilder.AppSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BackgroundUsageSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.InstallSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.ui.v2.timeline.TimelineBuilder.TopStateSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.UsageGroup;
import com.opera.max.ui.v2.timeline.TimelineStyles.Granularity;
import com.opera.max.ui.v2.timeline.TimelineStyles.Scope;
import com.opera.max.ui.v2.timeline.TimelineStyles.ViewMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WhitelistNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class UsageTimeline extends BaseTimelineView {

    protected abstract WebUsage.RecordTracker createLoader(TimeSpan timeSpan, WebUsage.Notifier notifier);

    public abstract class UsageTimelineData extends TimelineGroup {
        private WebUsage.RecordTracker loader;
        /**
         * Defaults are savings in bytes. The constructor may switch the variant to wasted data.
         */
        private StatsDisplayUtils.DisplayVariant displayVariant = StatsDisplayUtils.DisplayVariant.SAVINGS;
        private StatsDisplayUtils.DisplayFormat displayFormat = StatsDisplayUtils.DisplayFormat.BYTES;
        /**
         * Largest total usage among app segments, recomputed at the end of each applyPending. It
         * stays 0 when there are no app segments.
         */
        private long peakPrimary;
        /**
         * Largest sent-and-pending count among app segments, recomputed alongside peakPrimary.
         */
        private long peakSecondary;

        private final WebUsage.Notifier loadListener = new WebUsage.Notifier() {
            @Override
            public void fire(WebUsage.TrackerBase tracker) {
                // A tracker callback rebuilds the group, and the adapter refreshes only when
                // applyPending reports a change.
                if (UsageTimelineData.this.applyPending()) {
                    UsageTimeline.this.refreshAdapter();
                }
            }
        };

        /**
         * Defaults to the savings variant and switches to wasted data when a VPN disconnect reason
         * is set or direct mode is on for the current data mode. A missing controller counts as
         * none.
         */
        UsageTimelineData(int slot) {
            super(slot);
            VpnStateController ctrl = VpnStateController.peekInstance();
            boolean vpnOff = ctrl == null || !ctrl.hasDisconnectReason();
            // Mobile data mode reads the mobile direct setting; every other mode reads the Wi-Fi
            // setting.
            boolean vpnDirectOn = (UsageTimeline.this.getDataMode() == DataMode.Mobile) ?
                    SettingsFacade.isVpnDirectOnMobile(UsageTimeline.this.getContext())
                    : SettingsFacade.isVpnDirectOnWifi(UsageTimeline.this.getContext());
            if (!vpnOff || vpnDirectOn) {
                displayVariant = StatsDisplayUtils.DisplayVariant.WASTED_DATA;
            }
        }

        private void updatePeakPrimary() {
            peakPrimary = 0L;
            for (Segment segment : (List<Segment>) items) {
                if (segment.isAppSegment()) {
                    peakPrimary = Math.max(peakPrimary, ((AppSegment) segment).getUsage().getTotal());
                }
            }
        }

        private void updatePeakSecondary() {
            peakSecondary = 0L;
            for (Segment segment : (List<Segment>) items) {
                if (segment.isAppSegment()) {
                    peakSecondary = Math.max(peakSecondary, ((AppSegment) segment).getUsage().getSentAndPending());
                }
            }
        }

        private void updateBackgroundFlags() {
            // Runs only while the group still needs loading. It flags roaming app segments whose
            // app WhitelistNotifier marks as exempt and unflags the other roaming segments.
            // Non-roaming and no-uid segments are left untouched.
            if (!needsLoad())
                return;

            // app ids already found to be exempt
            Set<Integer> roamingCache = new HashSet<>();
            AppManager appManager = AppManager.getInstance(UsageTimeline.this.getContext());
            WhitelistNotifier whitelistNotifier = WhitelistNotifier.getInstance();

            for (Segment segment : (List<Segment>) items) {
                if (!segment.isAppSegment())
                    continue;

                AppSegment appSegment = (AppSegment) segment;

                if (AppManager.isNoUid(appSegment.getAppId()) || !appSegment.isRoamingUsage()) {
                    continue;
                }

                // Only exempt uids are cached, so a repeated exempt uid skips the lookup, while a
                // non-exempt uid is looked up again each time.
                if (roamingCache.contains(appSegment.getAppId())) {
                    appSegment.setFlagged(true);
                    continue;
                }

                boolean roamingExempt = false;
                final AppManager.AppInfo appInfo = appManager.getAppByUid(appSegment.getAppId());
                // An app unknown to AppManager counts as not exempt, so its segment is unflagged.
                if (appInfo != null) {
                    roamingExempt = whitelistNotifier.isExempt(appInfo.getUid());
                }

                appSegment.setFlagged(roamingExempt);

                if (roamingExempt) {
                    roamingCache.add(appSegment.getAppId());
                }
            }
        }

        protected abstract TimelineResult buildResult(Map stats, List records);

        /**
         * Stores the options and refreshes only when the variant differs or a non-null format
         * differs. For example, the same variant with a null format leaves everything unchanged.
         */
        public void setDisplayOptions(StatsDisplayUtils.DisplayVariant v, StatsDisplayUtils.DisplayFormat f) {
            if ((f != null && displayFormat != f) || displayVariant != v) {
                displayVariant = v;
                displayFormat = f;
                UsageTimeline.this.refreshAdapter();
            }
        }

        @Override
        public void load() {
            // Only releases the current tracker; a new tracker is created in isUpdated.
            if (loader != null) {
                loader.release();
                loader = null;
            }
        }

        @Override
        public boolean isUpdated() {
            // Each call replaces the tracker for the group's range: it releases the old one, asks
            // createLoader for a new one and attaches the timer. Only an enabled group activates
            // the tracker and applies its data at once. The result is false with no range, a null
            // tracker or a disabled group.
            if (range == null) {
                return false;
            }

            boolean updated = false;

            if (loader != null) {
                loader.release();
                loader = null;
            }

            loader = UsageTimeline.this.createLoader(range, loadListener);
            if (loader != null) {
                loader.setTimer(timeCallback);
                if (enabled) {
                    loader.setActive(true);
                    updated = applyPending();
                }
            }

            return updated;
        }

        @Override
        public void setVisible(boolean visible) {
            // Tracker activity follows visibility, so a hidden group's tracker is inactive and
            // applyPending skips it.
            enabled = visible;

            if (loader != null) {
                loader.setActive(visible);
            }
        }

        @Override
        protected boolean applyPending() {
            boolean updated = false;

            // Does nothing unless a tracker exists and is active, and the tracker, this group or
            // the whole timeline is dirty.
            if (loader == null || !(loader.isDirty() || dirty || UsageTimeline.this.dirty) || !loader.isActive())
                return updated;

            // Only the group's own flag is cleared here; the timeline's dirty flag is left as it
            // is.
            dirty = false;

            Map stats = new HashMap<>();
            List records = new ArrayList<>();
            // The tracker's snapshot is copied into fresh containers, which buildResult then
            // consumes.
            loader.copyTo(stats, records);

            TimelineResult tr = buildResult(stats, records);
            items = tr.segments;

            // Add top state if needed
            if (needsLoad()) {
                UsageTimeline.this.topStateChanged();
                if (UsageTimeline.this.currentTopState != null) {
                    TopStateSegment segment = new TopStateSegment(TimeSpan.now(), UsageTimeline.this.currentTopState);
                    items.add(0, segment);
                }
            }

            updateBackgroundFlags();

            UsageTimeline.this.notifyGroupChanged(this);

            UsageGroup group = UsageTimeline.this.createSummary(items, stats);
            // Background usage means the summary's high counter has a positive sent-and-pending
            // count. hasNoUsage further requires that no segments were built.
            boolean hasBackgroundUsage = (group != null && group.getHigh() != null &&
                    group.getHigh().getSentAndPending() > 0L);
            boolean hasNoUsage = hasBackgroundUsage && items.isEmpty();
            boolean backgroundOnly = false;

            long origin = UsageTimeline.this.getTimelineOrigin();
            // The current timeline is the group whose tracker window contains a positive timeline
            // origin. Only that group gets the install record.
            boolean isCurrentTimeline = (origin > 0L && loader.window != null &&
                    loader.window.contains(origin));

            if (isCurrentTimeline) {
                // only show install record in tail timeline
                if (!items.isEmpty()) {
                    Segment oldestRecord = (Segment) items.get(items.size() - 1);
                    long begin = Math.min(origin, oldestRecord.getStart());
                    long duration = oldestRecord.getStart() - begin;
                    // Minimum gap is 60000 ms for daily granularity and 86400000 ms otherwise. For
                    // example, a daily timeline with origin 1,000,000 and oldest start 1,090,000
                    // gives begin 1,000,000 and a gap of 90,000, so a blank segment from 1,000,000
                    // to 1,090,000 is added before the install at 1,000,000. An origin after the
                    // oldest start gives a gap of 0 and no blank segment.
                    long minimum = (UsageTimeline.this.getFormat() == Granularity.DAILY ? 60000L : 86400000L);
                    if (duration >= minimum && (
                            oldestRecord.isAppSegment() ||
                                    oldestRecord.isStateChange() ||
                                    oldestRecord.isInstallation())) {
                        items.add(new Segment(begin, oldestRecord.getStart()));
                    }

                    items.add(InstallSegment.create(begin));
                } else {
                    items.add(InstallSegment.create(origin));
                }

            } else if (!stats.isEmpty() && (!hasNoUsage || needsLoad())) {
                long end = TimeSpan.now();
                if (!items.isEmpty()) {
                    end = ((Segment) items.get(items.size() - 1)).getStart();
                } else if (loader.window != null) {
                    end = loader.window.getStart();
                }
                items.add(new Segment(end, end));
            } else {
                // This is the only path that can mark the group as holding background data only.
                backgroundOnly = hasNoUsage;
            }

            // The background summary goes last, at the start of the current last item. On the
            // current timeline it needs a summary count of at least 1.
            if (hasBackgroundUsage && (!isCurrentTimeline || group.getCount() >= 1)) {
                long end = TimeSpan.now();
                if (!items.isEmpty()) {
                    end = ((Segment) items.get(items.size() - 1)).getStart();
                } else if (loader.window != null) {
                    end = loader.window.getStart();
                }
                BackgroundUsageSegment background = new BackgroundUsageSegment(end, group);
                items.add(background);
            }

            // A background-only group takes priority; otherwise the state is EMPTY or HAS_DATA
            // depending on whether any segments exist.
            state = (!backgroundOnly ? ((items.isEmpty() ? GroupState.EMPTY : GroupState.HAS_DATA)) :
                    GroupState.HAS_BACKGROUND_DATA_ONLY);

            // Peaks are computed from the final list so the scaling matches what is bound.
            updatePeakPrimary();
            updatePeakSecondary();

            recountVisible();

            updated = true;

            return updated;
        }

        StatsDisplayUtils.DisplayFormat getDisplayFormat() {
            return displayFormat;
        }

        public StatsDisplayUtils.DisplayVariant getDisplayVariant() {
            return displayVariant;
        }

        long getPeakPrimary() {
            return peakPrimary;
        }

        long getPeakSecondary() {
            return peakSecondary;
        }
    }

    /**
     * True only in group 0, and only for the first app segment. For example, items [top state,
     * app, app] give true at index 1 and false at index 2.
     */
    private boolean isFirstDataItem(int groupIndex, int itemIndex) {
        if (groupIndex > 0)
            return false;

        TimelineGroup group = getGroup(groupIndex);
        if (itemIndex >= group.getItemCount())
            return false;

        for (int i = 0; i < itemIndex; ++i) {
            if (group.getItem(i).isAppSegment())
                return false;
        }

        return group.getItem(itemIndex).isAppSegment();
    }

    public UsageTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ViewMode getType() {
        return ViewMode.DATA_USAGE;
    }

    @Override
    protected void bindItemView(Segment segment, int groupIndex, int itemIndex, TimelineGroup group, View view, int itemPos) {
        UsageTimelineData data = (UsageTimelineData) group;

        if (segment.isAppSegment()) {
            TimelineItemApp appView = (TimelineItemApp) view;
            Scope mode = getMode();
            StatsDisplayUtils.DisplayVariant displayVariant = data.getDisplayVariant();
            StatsDisplayUtils.DisplayFormat displayFormat = data.getDisplayFormat();
            AppSegment appSegment = (AppSegment) segment;
            long peakPrimary = data.getPeakPrimary();
            long peakSecondary = data.getPeakSecondary();
            Segment prevSegment = (itemIndex > 0) ? data.getItem(itemIndex - 1) : null;
            Segment nextSegment = ((itemIndex + 1) < data.getItemCount()) ? data.getItem(itemIndex + 1) : null;
            // A compact layout turns off full-height app rows.
            boolean fullHeight = !UiUtils.shouldUseCompactLayout(getContext());
            // Only the very first app row of group 0 shows a label, as decided by isFirstDataItem.
            boolean showLabel = isFirstDataItem(groupIndex, itemIndex);

            appView.bind(mode, displayVariant, displayFormat, appSegment,
                    peakPrimary, peakSecondary, prevSegment, nextSegment, fullHeight, showLabel);

        } else if (segment.isBackground()) {
            UsageGroup summary = ((BackgroundUsageSegment) segment).getUsageGroup();
            TimelineItemAllBackgroundUsage appView = (TimelineItemAllBackgroundUsage) view;

            StatsDisplayUtils.DisplayFormat displayFormat = data.getDisplayFormat();
            boolean pendingData = data.needsLoad();
            WebUsage.TrafficCounter low = summary.getLow();
            WebUsage.TrafficCounter high = summary.getHigh();
            long time = summary.getTime();
            SparseArray levels = summary.getLevels();
            Segment prevSegment = (itemIndex > 0) ? data.getItem(itemIndex - 1) : null;
            Segment nextSegment = ((itemIndex + 1) < data.getItemCount()) ? data.getItem(itemIndex + 1) : null;

            appView.bind(displayFormat, pendingData, low, high,
                    time, levels, prevSegment, nextSegment);
        }
    }

    /**
     * Keeps each group's current format while switching the variant. Every group must be a
     * UsageTimelineData, or the cast fails.
     */
    public void setDisplayVariant(StatsDisplayUtils.DisplayVariant v) {
        for (int i = 0; i < groups.size(); ++i) {
            UsageTimelineData data = (UsageTimelineData) groups.get(i);
            data.setDisplayOptions(v, data.displayFormat);
        }
    }
}
