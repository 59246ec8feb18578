/*
 * Shows used and saved bytes as formatted labels on a card. bind shows the empty layout when both
 * are zero. When nothing was saved, it hides the savings image and label in favour of the
 * low-savings ones; otherwise it writes each label. A label is written only when its formatted
 * string differs from the last one, using the spanned form when ChartFormatter supplies one.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import app.ui.ChartFormatter;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import app.ui.StringUtils;
import com.opera.max.web.WebUsage;

public class SummaryCardViewUsage extends LinearLayout implements SummaryCardBinder {
    private View layout;
    private View emptyLayout;
    private View savingsImage;
    private View savingsLayout;
    private View lowSavingsImage;
    private View lowSavings;
    private TextView sizeUsedView;
    private TextView sizeSavedView;
    /**
     * These are the formatted strings last written, so two byte counts that format alike skip
     * setText.
     */
    private String lastUsed;
    private String lastSaved;

    public SummaryCardViewUsage(Context context) {
        super(context);
    }

    public SummaryCardViewUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewUsage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layout = findViewById(R.id.v2_summary_view_usage_layout);
        emptyLayout = findViewById(R.id.v2_summary_view_usage_empty_layout);

        savingsImage = findViewById(R.id.v2_summary_view_usage_savings_image);
        savingsLayout = findViewById(R.id.v2_summary_view_usage_savings_layout);
        lowSavingsImage = findViewById(R.id.v2_summary_view_usage_savings_low_image);
        lowSavings = findViewById(R.id.v2_summary_view_usage_savings_low);

        sizeUsedView = (TextView)findViewById(R.id.v2_summary_view_usage_size_used);
        sizeSavedView = (TextView)findViewById(R.id.v2_summary_view_usage_size_saved);
    }

    @Override
    public final void bind(SummaryCardData data) {
        WebUsage webUsage = data.getWebUsage();

        // A null web usage counts as zero used and zero saved, so it shows the empty layout.
        long used = webUsage != null ? webUsage.getTotalUsed() : 0;
        long saved = webUsage != null ? ChartFormatter.getSavedBytes(webUsage) : 0;

        // The used label is written even when used is zero, as long as something was saved.
        if (used + saved > 0) {
            emptyLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

            String useTool = ChartFormatter.format(used);
            if (!StringUtils.equals(lastUsed, useTool)) {
                lastUsed = useTool;

                // formatSpanned may return null, in which case the plain string is shown.
                CharSequence sp = ChartFormatter.formatSpanned(useTool);
                if (sp != null)
                    sizeUsedView.setText(sp, TextView.BufferType.SPANNABLE);
                else
                    sizeUsedView.setText(useTool);
            }

            // Any nonzero saving counts here; there is no percent threshold like the isLowSavings
            // check in the other summary cards.
            if (saved > 0) {
                lowSavingsImage.setVisibility(View.GONE);
                lowSavings.setVisibility(View.GONE);

                savingsImage.setVisibility(View.VISIBLE);
                savingsLayout.setVisibility(View.VISIBLE);

                // The saved label is built from the saved bytes, so it is recomputed
                // whenever that amount changes.
                String saveTool = ChartFormatter.format(saved);
                if (!StringUtils.equals(lastSaved, saveTool)) {
                    lastSaved = saveTool;

                    CharSequence sp = ChartFormatter.formatSpanned(saveTool);
                    if (sp != null)
                        sizeSavedView.setText(sp, TextView.BufferType.SPANNABLE);
                    else
                        sizeSavedView.setText(saveTool);
                }
            } else {
                // lastSaved is kept while the label is hidden, and the saved view still holds that
                // text when savings return.
                savingsImage.setVisibility(View.GONE);
                savingsLayout.setVisibility(View.GONE);

                lowSavingsImage.setVisibility(View.VISIBLE);
                lowSavings.setVisibility(View.VISIBLE);
            }
        } else {
            layout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DisplayFormat getSavingsDiplayFormat() {
        // Unlike the other cards here, savings are formatted as bytes.
        return DisplayFormat.BYTES;
    }

}
