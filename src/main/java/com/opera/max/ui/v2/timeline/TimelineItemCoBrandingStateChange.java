/*
 * Shows one timeline row for a co-branding state change: a time stamp, a segment line, and a
 * title, summary and logo chosen by whether the state is turned off. onFinishInflate looks up the
 * child views and the inactive color, so bind must run only after inflation. bind reformats the
 * stamp on every call but rebuilds the rest only when the state or the on and collapsed flags
 * differ from the previous call.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.CoBrandingAsset;
import com.opera.max.global.R;
import app.ui.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemCoBrandingStateChange extends LinearLayout {
    private TextView stampView;
    private TimelineSegment segmentView;
    private TextView titleView;
    private TextView summaryView;
    private ImageView logoView;

    private int inactiveColor;

    private TimelineEvents.CoBrandingState boundState;
    private boolean on;
    private boolean collapsed;

    public TimelineItemCoBrandingStateChange(Context context) {
        super(context);
    }

    public TimelineItemCoBrandingStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemCoBrandingStateChange(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Fetched once per inflation and reused both as the segment color and as the dash color.
        inactiveColor = TimelineColors.getInstance(getContext()).getColor(TimelineColors.SegmentState.INACTIVE);
        stampView = (TextView)findViewById(R.id.v2_timeline_item_cobranding_stamp);
        segmentView = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        titleView = (TextView)findViewById(R.id.v2_timeline_item_cobranding_title);
        summaryView = (TextView)findViewById(R.id.v2_timeline_item_cobranding_summary);
        logoView = (ImageView)findViewById(R.id.v2_timeline_item_cobranding_logo);
    }

    public void bind(TimelineEvents.CoBrandingState state, boolean on, boolean collapsed) {
        SpannableString stampText = LocaleUtils.formatTime(getContext(), state.getTime(),
                R.style.v2_text_appearance_timeline_stamp_time_designator);
        // Compared as plain text so that an unchanged stamp is not set again on every bind.
        if (!StringUtils.equals(stampText.toString(), stampView.getText().toString())) {
            stampView.setText(stampText, TextView.BufferType.SPANNABLE);
        }

        // A first bind, a changed flag, or a state that isSameAs reports as different forces a
        // rebuild; otherwise the previous texts and logo stay.
        if (boundState == null || this.on != on || this.collapsed != collapsed || !state.isSameAs(boundState)) {
            // Collapsed rows get dash color 0, which as an Android color int is fully transparent.
            int dashColor = collapsed ? 0 : inactiveColor;

            CoBrandingAsset off = state.getOffAsset();
            CoBrandingAsset on_ = state.getOnAsset();

            // Turned-off states show the off asset's name and inactive logo, and other states show
            // the on asset's name and regular logo; both branches use the same inactive segment.
            if (state.isTurnedOff()) {
                segmentView.setProps(TimelineSegment.SegmentProps.create(getContext(),
                        TimelineColors.SegmentState.INACTIVE, inactiveColor, dashColor));
                String text = String.format(getResources().getString(R.string.v2_timeline_cobranding_item_off_title), off.getName(""));
                titleView.setText(text);
                summaryView.setText(R.string.v2_timeline_cobranding_item_off_summary);
                logoView.setImageDrawable(off.getInactiveLogo(null));
            } else {
                segmentView.setProps(TimelineSegment.SegmentProps.create(getContext(),
                        TimelineColors.SegmentState.INACTIVE, inactiveColor, dashColor));
                String text = String.format(getResources().getString(R.string.v2_timeline_cobranding_item_on_title), on_.getName(""));
                titleView.setText(text);
                summaryView.setText(R.string.v2_timeline_cobranding_item_on_summary);
                logoView.setImageDrawable(on_.getLogo((Drawable)null));
            }
        }

        // Saved after every call, whether or not a rebuild happened, so the next bind compares
        // against the latest arguments.
        boundState = state;
        this.on = on;
        this.collapsed = collapsed;
    }
}
