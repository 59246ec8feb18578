package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.LocaleUtils;

/**
 * A savings milestone on the timeline: its time and which milestone of the series it is.
 */
public class MilestoneView extends LinearLayout {
    private BaseTimelineView timeline;
    private TextView stampView;
    private TextView titleView;
    private TimelineSegment segmentView;

    public MilestoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeline(BaseTimelineView timeline) {
        this.timeline = timeline;
    }

    /**
     * The dot takes the colour of the timeline's network; the line is left out above the first
     * item and below the last.
     */
    public void bind(long time, int count, boolean first, boolean last) {
        stampView.setText(LocaleUtils.formatTime(getContext(), time, R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);
        titleView.setText(getResources().getString(R.string.v2_timeline_milestone_fmt, count));
        TimelineStyles.IconState state = timeline != null && timeline.getDataMode().isMobile()
                ? TimelineStyles.IconState.SAVINGS_OFF_MOBILE : TimelineStyles.IconState.SAVINGS_OFF_WIFI;
        int lineColor = TimelineStyles.getInstance(getContext()).getColor(TimelineStyles.IconState.INACTIVE);
        segmentView.setProps(TimelineSegment.SegmentProps.dotCenter(getContext(), state, first ? 0 : lineColor, last ? 0 : lineColor));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stampView = (TextView) findViewById(R.id.timeline_item_stamp);
        titleView = (TextView) findViewById(R.id.timeline_item_title);
        segmentView = (TimelineSegment) findViewById(R.id.timeline_item_segment);
    }
}
