package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.LocaleUtils;

/**
 * A change of state on the timeline: savings (TURBO) or roaming turned on or off, with its time.
 */
public class TimelineItemStateChange extends LinearLayout {
    private TextView stampView;
    private TextView titleView;
    private TimelineSegment segmentView;

    public TimelineItemStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The icon tells on from off for the mode's network; the line is drawn only between items, so
     * the first item has none above and the last none below.
     */
    public void bind(TimelineBuilder.StateChangeSegment segment, DataMode mode, boolean first, boolean last) {
        stampView.setText(LocaleUtils.formatTime(getContext(), segment.getStart(), R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);

        boolean on = segment.isEnabledFor();
        TimelineStyles.IconState state;
        if (segment.getKind() == TimelineBuilder.StateChangeSegment.RoamingKind.ROAMING) {
            state = on ? TimelineStyles.IconState.ENABLED_ROAMING : TimelineStyles.IconState.DISABLED_ROAMING;
            titleView.setText(on ? R.string.v2_timeline_roaming_on : R.string.v2_timeline_roaming_off);
        } else if (mode.isMobile()) {
            state = on ? TimelineStyles.IconState.ENABLED_MOBILE_SAVINGS : TimelineStyles.IconState.DISABLED_MOBILE_SAVINGS;
            titleView.setText(on ? R.string.v2_savings_mobile_turned_on_title : R.string.v2_savings_mobile_turned_off_title);
        } else {
            state = on ? TimelineStyles.IconState.ENABLED_WIFI_SAVINGS : TimelineStyles.IconState.DISABLED_WIFI_SAVINGS;
            titleView.setText(on ? R.string.v2_savings_are_on : R.string.v2_savings_off);
        }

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
