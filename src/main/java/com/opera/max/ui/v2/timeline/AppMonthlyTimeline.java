package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.max.ui.v2.timeline.TimelineBuilder.TimelineResult;
import com.opera.max.ui.v2.timeline.TimelineStyles.Granularity;
import com.opera.max.util.StatsDisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Monthly timeline for one app: the daily timeline's details card and loader, with the usage of
 * each day folded into one segment.
 */
public class AppMonthlyTimeline extends AppDailyTimeline {

    public AppMonthlyTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Granularity getFormat() {
        return Granularity.MONTHLY;
    }

    @Override
    protected TimelineGroup createGroup(int slot) {
        return new AppMonthlyData(slot);
    }

    private class AppMonthlyData extends UsageTimelineData {
        AppMonthlyData(int slot) {
            super(slot);
        }

        /**
         * As in the daily timeline, the summary card's display options are copied into the group
         * and the summary is enabled only when there are stats.
         */
        @Override
        protected TimelineResult buildResult(Map stats, List records) {
            TimelineResult tr = TimelineBuilder.buildTimeline(stats, new ArrayList<TimelineBuilder.AppSegment>());

            StatsDisplayUtils.DisplayVariant v = detailsCard.getSummaryCardDisplayVariant();
            StatsDisplayUtils.DisplayFormat f = detailsCard.getSummaryCardDisplayFormat();
            setDisplayOptions(v, f);

            detailsCard.setSummaryEnabled(!stats.isEmpty());

            return tr;
        }

        @Override
        public void setDisplayOptions(StatsDisplayUtils.DisplayVariant v, StatsDisplayUtils.DisplayFormat f) {
            detailsCard.setSummaryVariant(v, f);
            super.setDisplayOptions(v, f);
        }
    }
}
