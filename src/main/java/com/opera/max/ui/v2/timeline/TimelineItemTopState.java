/*
 * Row view showing an icon and a label beside a vertical segment: after inflation it styles the
 * segment as a solid line in the inactive colour and finds its child views, and setContent then
 * updates icon and label only when their resource ids change.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.opera.max.global.R;

public class TimelineItemTopState extends LinearLayout {
    private ImageView iconView;
    private TextView labelView;
    private int iconRes;
    private int textRes;

    public TimelineItemTopState(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Cached ids start at 0, so a first call with id 0 changes nothing; it must run after
     * onFinishInflate, which assigns the views.
     */
    public void setContent(int iconRes, int textRes) {
        if (this.iconRes != iconRes) {
            this.iconRes = iconRes;
            this.iconView.setImageResource(iconRes);
        }
        if (this.textRes != textRes) {
            this.textRes = textRes;
            this.labelView.setText(textRes);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((TimelineSegment) findViewById(R.id.timeline_state_segment)).setProps(TimelineSegment.SegmentProps.solidLine(TimelineSegment.LineStyle.SOLID, TimelineStyles.getInstance(getContext()).getColor(TimelineStyles.IconState.INACTIVE)));
        this.iconView = (ImageView) findViewById(R.id.timeline_state_icon);
        this.labelView = (TextView) findViewById(R.id.timeline_state_text);
    }
}
