/*
 * Draws the row at the end of a timeline group that reports background usage. onFinishInflate
 * looks up the child views and sets the fixed title, so bind may only be called after inflation.
 * bind fills the time stamp and a value, either bytes or a ratio depending on the display format.
 * It also draws the row's dot, with connecting lines only toward the neighbouring segments that
 * exist.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.WebUsage;

import app.ui.ChartFormatter;

/**
 * The summary of the group's background usage that ends each timeline group: the background
 * bytes (high) beside the foreground ones (low), or the background share.
 */
public class TimelineItemAllBackgroundUsage extends LinearLayout {
    private TextView stampView;
    private TextView valueView;
    private TimelineSegment segmentView;

    public TimelineItemAllBackgroundUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While the group's data is still pending the time is left out, since the total may still
     * grow.
     */
    public void bind(StatsDisplayUtils.DisplayFormat format, boolean pending, WebUsage.TrafficCounter low, WebUsage.TrafficCounter high,
                     long time, SparseArray levels, TimelineBuilder.Segment prev, TimelineBuilder.Segment next) {
        Context context = getContext();
        stampView.setVisibility(pending ? GONE : VISIBLE);
        // The text is set even while hidden, so the stamp is already correct if a later bind shows
        // it.
        stampView.setText(LocaleUtils.formatTime(context, time, R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);
        long background = high.getSentAndPending();
        if (format == StatsDisplayUtils.DisplayFormat.PERCENTS) {
            // The ratio is background over background plus foreground, so 30 background and 70
            // foreground give formatRatio(30, 100).
            valueView.setText(ChartFormatter.formatRatio(background, background + low.getSentAndPending()));
        } else {
            valueView.setText(ChartFormatter.formatBytes(background));
        }
        int lineColor = TimelineStyles.getInstance(context).getColor(TimelineStyles.IconState.INACTIVE);
        // A colour of 0 leaves that line out, so the dot has no line above it without prev and
        // none below it without next.
        segmentView.setProps(TimelineSegment.SegmentProps.dotCenter(context, TimelineStyles.IconState.INACTIVE,
                prev == null ? 0 : lineColor, next == null ? 0 : lineColor));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups fill the fields that bind uses; calling bind before inflation finishes
        // would dereference null views.
        stampView = (TextView) findViewById(R.id.timeline_item_stamp);
        valueView = (TextView) findViewById(R.id.timeline_item_value);
        segmentView = (TimelineSegment) findViewById(R.id.timeline_item_segment);
        ((TextView) findViewById(R.id.timeline_item_title)).setText(R.string.v2_timeline_background_usage);
    }
}
