package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.LocaleUtils;

/**
 * One app's blocked and leaked requests on the privacy timeline: the app, the time, and the
 * requests of its highest risk level, exposed when there are any and protected otherwise.
 */
public class TimelineItemBlockingEvent extends LinearLayout {
    private TextView stampView;
    private TextView titleView;
    private TextView valueView;
    private TimelineSegment segmentView;

    public TimelineItemBlockingEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value is shown as a share of the largest value of its level in the group (totals). The
     * line is left out above a row with nothing before it and below one with nothing after it.
     */
    public void bind(TimelineBuilder.BlockingSegment segment, TimelineBuilder.Segment prev, TimelineBuilder.Segment next,
                     String label, PrivacyTimelineView.UsageTotals totals) {
        Context context = getContext();
        stampView.setText(LocaleUtils.formatTime(context, segment.getStart(), R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);
        titleView.setText(label);

        TimelineBuilder.BlockingSegment.LevelBucket exposed = segment.summarize(TimelineBuilder.BlockingSegment.Protection.EXPOSED).pickLevel();
        boolean leaking = exposed.bytes > 0L;
        TimelineBuilder.BlockingSegment.LevelBucket bucket = leaking ? exposed
                : segment.summarize(TimelineBuilder.BlockingSegment.Protection.PROTECTED).pickLevel();
        long max = (leaking ? totals.exposedMax : totals.protectedMax)[bucket.level.ordinal()];
        valueView.setText(getResources().getString(bucket.labelRes) + " " + (max > 0L ? (bucket.bytes * 100L / max) + "%" : ""));

        TimelineStyles.IconState state = leaking ? TimelineStyles.IconState.COVERT_DANGEROUS : TimelineStyles.IconState.COVERT_PROTECTED;
        int lineColor = TimelineStyles.getInstance(context).getColor(TimelineStyles.IconState.INACTIVE);
        segmentView.setProps(TimelineSegment.SegmentProps.dotCenter(context, state,
                prev == null ? 0 : lineColor, next == null ? 0 : lineColor));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stampView = (TextView) findViewById(R.id.timeline_item_stamp);
        titleView = (TextView) findViewById(R.id.timeline_item_title);
        valueView = (TextView) findViewById(R.id.timeline_item_value);
        segmentView = (TimelineSegment) findViewById(R.id.timeline_item_segment);
    }
}
