package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.util.TimeSpanFormatter;

/**
 * A long gap of the timeline: a dotted line with the length of the gap beside it.
 */
public class TimelineItemGapLarge extends LinearLayout {
    private TextView durationView;
    private long duration = -1L;

    public TimelineItemGapLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text is set again only when the duration changes.
     */
    public void setDuration(long duration) {
        if (this.duration != duration) {
            this.duration = duration;
            durationView.setText(TimeSpanFormatter.formatDuration(getContext(), duration, false));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        durationView = (TextView) findViewById(R.id.timeline_item_title);
        ((TimelineSegment) findViewById(R.id.timeline_item_segment)).setProps(TimelineSegment.SegmentProps.solidLine(TimelineSegment.LineStyle.DOTTED, TimelineStyles.getInstance(getContext()).getColor(TimelineStyles.IconState.INACTIVE)));
    }
}
