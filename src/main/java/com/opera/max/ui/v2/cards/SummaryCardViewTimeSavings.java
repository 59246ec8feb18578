/*
 * Shows a pie of saved versus used bytes, plus a time span, on a card. bind derives used and saved
 * bytes from the web usage and shows the empty layout when both are zero or the time is negative.
 * Otherwise it sets the three pie slices, picks the savings, low-savings or no-savings layout, and
 * writes the percent and time texts. The last percent, time and time text are cached, so views are
 * rewritten only when these change.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.PieChart;
import app.ui.ChartFormatter;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import app.ui.StringUtils;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.WebUsage;

public class SummaryCardViewTimeSavings extends LinearLayout implements SummaryCardBinder {
    private View layout;
    private View emptyLayout;
    private View savingsLayout;
    private View lowSavingsLayout;
    private View noSavingsLayout;

    private PieChart pieChart;
    private TextView timeView;
    private TextView savingsView;

    /**
     * lastTime starts at -1 so the first bind always formats the time, which must be non-negative
     * to reach that code.
     */
    private long lastTime = -1;
    private int lastPercent = -1;
    private String lastTimeText;

    public SummaryCardViewTimeSavings(Context context) {
        super(context);
    }

    public SummaryCardViewTimeSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewTimeSavings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layout = findViewById(R.id.v2_summary_view_time_savings_layout);
        emptyLayout = findViewById(R.id.v2_summary_view_time_savings_empty_layout);

        savingsLayout = findViewById(R.id.v2_summary_view_time_savings_savings_layout);
        lowSavingsLayout = findViewById(R.id.v2_summary_view_time_savings_low_savings_layout);
        noSavingsLayout = findViewById(R.id.v2_summary_view_time_savings_no_savings);

        pieChart = (PieChart)findViewById(R.id.v2_summary_view_time_savings_pie);
        timeView = (TextView)findViewById(R.id.v2_summary_view_time_savings_time);
        savingsView = (TextView)findViewById(R.id.v2_summary_view_time_savings_savings);

        // Slice 0 is savings, slice 1 is normal usage and slice 2 is grey usage for low savings.
        // The grey colour also fills the ring when every value is zero.
        int colors[] = new int[3];
        colors[0] = getResources().getColor(R.color.v2_summary_view_pie_savings);
        colors[1] = getResources().getColor(R.color.v2_summary_view_pie_usage);
        colors[2] = getResources().getColor(R.color.v2_light_grey);
        pieChart.setSlices(colors, colors[2]);
    }

    @Override
    public final void bind(SummaryCardData data) {
        WebUsage webUsage = data.getWebUsage();
        long time = data.time;

        long used = webUsage != null ? webUsage.getTotalUsed() : 0;
        long saved = webUsage != null ? ChartFormatter.getSavedBytes(webUsage) : 0;

        if (used + saved > 0 && time >= 0) {
            emptyLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

            // webUsage is non-null here, because a null one gives zero used and zero saved.
            int percent = webUsage.getPercent();
            boolean lowSavings = SummaryCard.isLowSavings(percent);

            float total = used + saved;
            // Example: 300 used and 100 saved give ratios of 0.75 and 0.25. With low savings, the
            // 0.75 moves from slice 1 to the grey slice 2.
            float usedRatio = (float)used / total;
            float savedRatio = (float)saved / total;

            pieChart.setSliceValue(1, lowSavings ? 0 : usedRatio);
            pieChart.setSliceValue(2, lowSavings ? usedRatio : 0);
            pieChart.setSliceValue(0, savedRatio);

            if (lowSavings) {
                savingsLayout.setVisibility(View.GONE);

                // Low savings with nothing saved shows the no-savings view; otherwise the
                // low-savings view is shown.
                if (saved == 0) {
                    lowSavingsLayout.setVisibility(View.GONE);
                    noSavingsLayout.setVisibility(View.VISIBLE);
                } else {
                    noSavingsLayout.setVisibility(View.GONE);
                    lowSavingsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                lowSavingsLayout.setVisibility(View.GONE);
                noSavingsLayout.setVisibility(View.GONE);

                savingsLayout.setVisibility(View.VISIBLE);

                if (lastPercent != percent) {
                    lastPercent = percent;
                    savingsView.setText(String.valueOf(percent) + "%");
                }
            }

            if (lastTime != time) {
                lastTime = time;

                // The last argument tells whether the time is under one day in milliseconds.
                String timeText = TimeSpanFormatter.formatDuration(getContext(), time, time < 24 * 60 * 60 * 1000);

                // A new time that formats to the same text skips rebuilding the spans.
                if (!StringUtils.equals(lastTimeText, timeText)) {
                    lastTimeText = timeText;

                    Spannable numText = new SpannableString(timeText);

                    // Shrink everything except digits and '<'
                    int start = 0;
                    // Example: 1 h 30 min gets spans over " h " (1 to 4) and " min" (6 to 10).
                    // Adjacent digits open no empty span.
                    for (int i = 0; i < timeText.length(); i++) {
                        if (Character.isDigit(timeText.charAt(i)) || timeText.charAt(i) == '<') {
                            if (i > start) {
                                numText.setSpan(new RelativeSizeSpan(0.7f), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            start = i + 1;
                        }
                    }
                    // Any non-digit characters after the last digit or '<' get the final span.
                    if (start < timeText.length()) {
                        numText.setSpan(new RelativeSizeSpan(0.7f), start, timeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    timeView.setText(numText, TextView.BufferType.SPANNABLE);
                }
            }

        } else {
            // The empty state keeps the cached values, so the next visible bind compares against
            // them.
            layout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DisplayFormat getSavingsDiplayFormat() {
        return DisplayFormat.PERCENTS;
    }

}
