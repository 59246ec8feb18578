/*
 * Shows the install row that closes the timeline: a fixed install title, a dot at the top with an
 * inactive line, and a stamp whose format follows the granularity. Title and dot never change, so
 * onFinishInflate sets them once and bind fills in only the stamp.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.LocaleUtils;

/**
 * The end of the timeline: when the app was installed, as a time in the daily timeline and as a
 * date in the monthly one.
 */
public class TimelineItemMaxInstalled extends LinearLayout {
    private TextView stampView;

    public TimelineItemMaxInstalled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(long time, TimelineStyles.Granularity granularity) {
        // A monthly timeline shows a date with an abbreviated month and no time, since days are
        // its unit. Any other granularity shows the time of day, with the designator styled
        // through a spannable.
        if (granularity.isMonthly()) {
            stampView.setText(DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        } else {
            stampView.setText(LocaleUtils.formatTime(getContext(), time, R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The segment uses dotTop, so the inactive line only reaches the dot from above and
        // nothing is drawn below the last row.
        super.onFinishInflate();
        stampView = (TextView) findViewById(R.id.timeline_item_stamp);
        ((TextView) findViewById(R.id.timeline_item_title)).setText(R.string.v2_label_install);
        ((TimelineSegment) findViewById(R.id.timeline_item_segment)).setProps(TimelineSegment.SegmentProps.dotTop(getContext(), TimelineStyles.IconState.INACTIVE, TimelineStyles.getInstance(getContext()).getColor(TimelineStyles.IconState.INACTIVE)));
    }
}
