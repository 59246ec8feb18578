/*
 * Shows one moment when privacy protection was switched on or off on the privacy timeline: its
 * time, an on or off title, and a dot whose icon follows the segment's protected flag. The views
 * are found in onFinishInflate, so bind works only after inflation.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.LocaleUtils;

/**
 * Privacy protection turned on (protected) or off at a time of the privacy timeline.
 */
public class TimelineItemCovertStateChange extends LinearLayout {
    private TextView stampView;
    private TextView titleView;
    private TimelineSegment segmentView;

    public TimelineItemCovertStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both line halves use the inactive colour whatever the state. Colour 0 drops the half above
     * the first row and below the last, so a lone row shows only its dot.
     */
    public void bind(TimelineBuilder.CovertSegment segment, boolean first, boolean last) {
        stampView.setText(LocaleUtils.formatTime(getContext(), segment.getStart(), R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);
        // Protected picks the ENABLED_COVERT icon and the on title, otherwise DISABLED_COVERT and
        // the off title.
        boolean on = segment.isProtected();
        titleView.setText(on ? R.string.v2_privacy_on : R.string.v2_privacy_off);
        int lineColor = TimelineStyles.getInstance(getContext()).getColor(TimelineStyles.IconState.INACTIVE);
        segmentView.setProps(TimelineSegment.SegmentProps.dotCenter(getContext(),
                on ? TimelineStyles.IconState.ENABLED_COVERT : TimelineStyles.IconState.DISABLED_COVERT,
                first ? 0 : lineColor, last ? 0 : lineColor));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stampView = (TextView) findViewById(R.id.timeline_item_stamp);
        titleView = (TextView) findViewById(R.id.timeline_item_title);
        segmentView = (TimelineSegment) findViewById(R.id.timeline_item_segment);
    }
}
