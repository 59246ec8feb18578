/*
 * Shows a day-by-day timeline of blocked and exposed requests on the privacy page. createModel
 * asks WebConnectionManager for the request list, filtered to the carriers of the current data
 * mode. Each day slot gets a BlockingEventData group, which turns its snapshot and events into
 * items with buildStateTimeline. headerVariant is state shared by the header binding and by
 * statsMode. It therefore sets both what each header counts and which statistics a tap opens, and
 * changing it rebinds the list.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.PrivacyStatsActivity;
import com.opera.max.ui.v2.cards.PrivacyStatsAdapter;
import com.opera.max.ui.grace.TimelineHeader;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.SnapshotCache;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.WebConnectionManager;

import java.util.List;
import java.util.Map;

/**
 * The privacy page's timeline of blocked and leaked requests: one group a day, newest first, back
 * to the day the timeline starts. The header of each day counts either the protected requests or
 * the high-risk ones.
 */
public class BlockingEventTimeline extends PrivacyTimelineView {
    /**
     * Until setHeaderDisplayVariant is called, headers count high-risk exposed requests and taps
     * open the exposed statistics.
     */
    private TimelineHeader.DisplayVariant headerVariant = TimelineHeader.DisplayVariant.HighRiskRequests;

    public BlockingEventTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The headers are bound again only on a change.
     */
    public void setHeaderDisplayVariant(TimelineHeader.DisplayVariant variant) {
        if (headerVariant != variant) {
            headerVariant = variant;
            // Rebinding runs bindGroupView again, so each header's count follows the new variant.
            refreshAdapter();
        }
    }

    /**
     * A tap on a day's header opens today's privacy statistics: the protected requests or the
     * exposed ones, as the header variant shows.
     */
    public static void handleClick(BlockingEventTimeline timeline, View view) {
        // The span is always today, whichever day's header was tapped.
        PrivacyStatsActivity.startForType(view.getContext(), TimeSpan.today(), timeline.statsMode(), timeline.getDataMode(), -1);
    }

    /**
     * A tap on an app's requests opens the privacy statistics of the requests' time.
     */
    public static void handleItemClick(BlockingEventTimeline timeline, TimelineBuilder.Segment item, View view) {
        // The span is at least 60000 ms. A segment lasting 5000 ms from time t opens t to t+60000,
        // and a zero-length one gets the same minute.
        PrivacyStatsActivity.startForType(view.getContext(), new TimeSpan(item.getStart(), Math.max(item.getDuration(), 60000L)),
                timeline.statsMode(), timeline.getDataMode(), -1);
    }

    private PrivacyStatsAdapter.Mode statsMode() {
        // Only ProtectedRequests maps to the protected list; HighRiskRequests and any other
        // variant map to the exposed list.
        return headerVariant == TimelineHeader.DisplayVariant.ProtectedRequests
                ? PrivacyStatsAdapter.Mode.TOP_ALL_PROTECTED : PrivacyStatsAdapter.Mode.TOP_ALL_EXPOSED;
    }

    @Override
    protected View.OnClickListener createClickListener(TimelineBuilder.Segment segment, TimelineGroup group) {
        // Rows that are not blocking segments, or have no segment, get no listener and so are not
        // clickable.
        return segment != null && segment.isBlocking() ? new BlockingEventItemClickListener(this, segment) : null;
    }

    @Override
    protected SnapshotCache createModel(TimeSpan range, HandlerQueue queue) {
        // getCarriers returns a copy, so the filter cannot change the mode's own carrier array.
        return WebConnectionManager.ensureInstance(getContext()).requestList(range, TrafficFilter.forFilterG(getDataMode().getCarriers()), queue);
    }

    @Override
    protected TimelineGroup createGroup(int slot) {
        return new BlockingEventData(slot);
    }

    @Override
    protected TimeSpan createGroupRange(TimeSpan range, int slot) {
        return dayGroupRange(range, slot);
    }

    @Override
    protected View inflateGroupView(LayoutInflater inflater, ViewGroup parent, GroupState state) {
        View view = inflater.inflate(R.layout.timeline_group_header, parent, false);
        // The listener holds only the timeline, not the group, so a recycled header view can keep
        // it.
        view.setOnClickListener(new BlockingEventClickListener(this));
        return view;
    }

    /**
     * The date, then the day's count of protected or high-risk requests, as the header variant
     * asks.
     */
    @Override
    protected void bindGroupView(View view, int slot, TimelineGroup group) {
        TimeSpan range = group.getRange();
        // A group with no range leaves the header as inflated, without a date or count.
        if (range == null) {
            return;
        }
        boolean protectedRequests = headerVariant == TimelineHeader.DisplayVariant.ProtectedRequests;
        long count = 0L;
        // A null item list counts as empty, so the header then shows a count of 0.
        for (Object item : group.getItems() != null ? group.getItems() : java.util.Collections.emptyList()) {
            if (item instanceof TimelineBuilder.BlockingSegment) {
                TimelineBuilder.BlockingSegment segment = (TimelineBuilder.BlockingSegment) item;
                // In protected mode each segment adds its PROTECTED total. Otherwise it adds only
                // the HIGH-priority EXPOSED part, so two segments with 3 and 4 give 7.
                count += protectedRequests
                        ? segment.getTotalBytes(TimelineBuilder.BlockingSegment.Protection.PROTECTED)
                        : segment.sumBytes(TimelineBuilder.BlockingSegment.PriorityLevel.HIGH, TimelineBuilder.BlockingSegment.Protection.EXPOSED);
            }
        }
        // The date comes from the start of the day's range, with the weekday and abbreviated
        // names.
        String date = DateUtils.formatDateTime(getContext(), range.getStart(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
        ((TextView) view.findViewById(R.id.timeline_group_date)).setText(getResources().getString(
                protectedRequests ? R.string.v2_timeline_protected_requests_fmt : R.string.v2_timeline_high_risk_requests_fmt, date, count));
    }

    @Override
    public TimelineStyles.Granularity getFormat() {
        return TimelineStyles.Granularity.DAILY;
    }

    @Override
    public TimelineStyles.Scope getMode() {
        return TimelineStyles.Scope.MIXED;
    }

    private class BlockingEventData extends PrivacyItemsLoader {
        BlockingEventData(int slot) {
            super(slot);
        }

        @Override
        protected TimelineBuilder.TimelineResult createItems(Map snapshot, List events) {
            // The data mode is read when the items are built, so a group built after a mode change
            // uses the new mode.
            return TimelineBuilder.buildStateTimeline(snapshot, events, BlockingEventTimeline.this.getDataMode());
        }
    }
}
