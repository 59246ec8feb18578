package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.LocaleUtils;

import app.ui.ChartFormatter;

/**
 * One app's usage on the timeline: its icon, name and time, and the amount the display variant
 * asks for (saved bytes for savings, the total otherwise), in bytes or as a share of the group's
 * peak.
 */
public class TimelineItemApp extends LinearLayout {
    private DataMode dataMode = DataMode.Mobile;
    private ImageView iconView;
    private TextView nameView;
    private TextView stampView;
    private TextView valueView;
    private TextView labelView;
    private TimelineSegment segmentView;

    public TimelineItemApp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataMode(DataMode dataMode) {
        this.dataMode = dataMode;
    }

    /**
     * The peaks are the largest totals (primary) and sent bytes (secondary) among the group's app
     * segments. The label shows only on the first data item of the timeline. The line is left
     * out above a row with nothing before it and below one with nothing after it. A row that is
     * not full height (compact layout) drops its time.
     */
    public void bind(TimelineStyles.Scope scope, StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format,
                     TimelineBuilder.AppSegment segment, long peakPrimary, long peakSecondary,
                     TimelineBuilder.Segment prev, TimelineBuilder.Segment next, boolean fullHeight, boolean showLabel) {
        Context context = getContext();
        int appId = segment.getAppId();
        AppManager.AppInfo app = AppManager.getInstance(context).getAppByUid(appId);
        iconView.setVisibility(scope.isAppSpecific() ? GONE : VISIBLE);
        nameView.setVisibility(scope.isAppSpecific() ? GONE : VISIBLE);
        if (!scope.isAppSpecific()) {
            iconView.setImageDrawable(loadAppIcon(context, appId));
            nameView.setText(app != null ? app.getLabel() : AppManager.getInstance(context).getAppName(appId));
        }
        stampView.setVisibility(fullHeight ? VISIBLE : GONE);
        stampView.setText(LocaleUtils.formatTime(context, segment.getStart(), R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);

        boolean savings = variant == StatsDisplayUtils.DisplayVariant.SAVINGS;
        long value = savings ? segment.getUsage().getSaved() : segment.getUsage().getTotal();
        long peak = savings ? peakSecondary : peakPrimary;
        if (format == StatsDisplayUtils.DisplayFormat.PERCENTS) {
            valueView.setText(ChartFormatter.formatRatio(value, peak));
        } else {
            valueView.setText(ChartFormatter.formatBytes(value));
        }
        labelView.setVisibility(showLabel ? VISIBLE : GONE);
        labelView.setText(savings ? R.string.v2_data_saved : R.string.v2_timeline_data_used);

        TimelineStyles.IconState state = segment.getState();
        int lineColor = TimelineStyles.getInstance(context).getColor(state);
        segmentView.setProps(TimelineSegment.SegmentProps.dotCenter(context, state,
                prev == null ? 0 : lineColor, next == null ? 0 : lineColor));
    }

    private static Drawable loadAppIcon(Context context, int uid) {
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            try {
                return pm.getApplicationIcon(packages[0]);
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the default icon below
            }
        }
        return AppIconCache.getSharedDefaultIcon(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.timeline_item_icon);
        nameView = (TextView) findViewById(R.id.timeline_item_title);
        stampView = (TextView) findViewById(R.id.timeline_item_stamp);
        valueView = (TextView) findViewById(R.id.timeline_item_value);
        labelView = (TextView) findViewById(R.id.timeline_item_label);
        segmentView = (TimelineSegment) findViewById(R.id.timeline_item_segment);
    }
}
