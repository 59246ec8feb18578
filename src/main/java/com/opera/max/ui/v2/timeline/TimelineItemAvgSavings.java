/*
 * Shows a timeline row for an average-savings event. onFinishInflate looks up the child views and
 * sets the fixed parts: a compressed segment in the inactive color, a hidden menu, a green-tinted
 * icon and a fixed prompt. bind then sets the time stamp and the savings title. It must run after
 * inflation, because it writes to the stamp and title views found there. It skips a view whose
 * bound value has not changed since the last call.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.opera.max.global.R;
import com.opera.max.web.LocaleUtils;

import androidx.core.content.ContextCompat;
import common.PercentFormatter;

public class TimelineItemAvgSavings extends LinearLayout {
    private TextView stamp;
    private TextView eventTitle;

    // Last bound values, so unchanged text is not set again
    private long lastStamp;
    /**
     * This starts at MIN_VALUE and lastStamp starts at 0, so the first bind sets the title for any
     * ordinary percent and sets the stamp for any nonzero time.
     */
    private int lastSavingsPercent = Integer.MIN_VALUE;

    public TimelineItemAvgSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(TimelineItemData.Item itemData) {
        long t = itemData.getTime();
        if (lastStamp != t) {
            lastStamp = t;
            SpannableString s = LocaleUtils.formatTime(getContext(), t, R.style.v2_text_appearance_timeline_stamp_time_designator);
            stamp.setText(s, TextView.BufferType.SPANNABLE);
        }

        // The cast truncates toward zero, so an average of 0.256 becomes 25.6 and then 25, and
        // readings that differ only below one percent reuse the current title.
        int savingsPercent = (int)(itemData.getAverageSavings() * 100.0F);
        if (lastSavingsPercent != savingsPercent) {
            lastSavingsPercent = savingsPercent;
            String savings = PercentFormatter.format(savingsPercent);
            String title = getResources().getString(R.string.v2_timeline_avg_savings_title_fmt, savings);
            eventTitle.setText(title);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stamp = (TextView) findViewById(R.id.v2_timeline_item_stamp);
        eventTitle = (TextView)findViewById(R.id.v2_timeline_item_event_title);

        int segmentColor = TimelineColors.get(getContext()).getColor(TimelineColors.SegmentType.INACTIVE);
        TimelineSegment segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        // The same inactive color is passed for both color arguments.
        segment.setProps(TimelineSegment.Props.create(getContext(), TimelineColors.SegmentType.COMPRESSED, segmentColor, segmentColor));

        findViewById(R.id.v2_timeline_item_event_menu).setVisibility(View.GONE);

        AppCompatImageView eventIcon = (AppCompatImageView)findViewById(R.id.v2_timeline_item_event_icon);
        eventIcon.setImageResource(R.drawable.ic_uds_white_24);
        eventIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.oneui_green));

        TextView prompt = (TextView)findViewById(R.id.v2_timeline_item_event_prompt);
        prompt.setText(R.string.v2_timeline_avg_savings_prompt);
    }
}
