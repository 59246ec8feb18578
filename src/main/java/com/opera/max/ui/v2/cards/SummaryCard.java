/*
 * Shows a usage card with a start pane and an end pane, a date label, a page indicator and a
 * timeline strip, for the selected network and for one display variant in either bytes or percent
 * format. onFinishInflate looks up the child views and wires the overlay click and the format
 * menu. setUsageData stores the totals, and updateTexts picks the text routine that matches the
 * variant. A display change sets refreshPending, and refreshIfPending clears it, restyles through
 * applyDisplayStyle and rewrites the texts. Toggles made while a listener is set only mark the
 * refresh as pending and schedule refreshTask, so the panes keep their old look until
 * refreshIfPending runs, either directly or through setUsageData.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.global.R;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.CirclePageTabIndicator;
import com.opera.max.ui.v2.FeatureHintAttributes;
import com.opera.max.ui.v2.FeatureHintAttributes.FeatureHintSet;
import com.opera.max.ui.v2.FeatureHintAttributes.Hint;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelineConfig;
import com.opera.max.ui.v2.timeline.TimelineSegment;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.DelayedTask;
import app.ui.ChartFormatter;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import com.opera.max.util.StatsDisplayUtils.DisplayVariant;
import app.ui.StringUtils;
import com.opera.max.web.UsageStats;

public final class SummaryCard extends FrameLayout implements View.OnClickListener {

    /**
     * Called from refreshTask once a delayed toggle has passed, with the variant and format as
     * they were at that moment.
     */
    public interface OnDisplayChangedListener {
        void onDisplayChanged(DisplayVariant displayVariant, DisplayFormat displayFormat);
    }

    private View startUsageView;
    private ImageView startPartIcon;
    private SummaryCardTextView startUsageText;
    private TextView startLegendText;

    private View endUsageView;
    private ImageView endPartIcon;
    private SummaryCardTextView endUsageText;
    private TextView endLegendText;

    private TextView dateText;
    private TimelineSegment timelineSegment;
    private CirclePageTabIndicator pageIndicator;
    private FeatureHintLayout featureHintLayout;
    private FeatureHintSet defaultFeatureSet;

    private UsageStats.Totals startStats;
    private UsageStats.Totals endStats;
    /**
     * Together with the two totals, this gates updateTexts: no text is written until both totals
     * are non-null and this value is no longer the -1 sentinel.
     */
    private long totalBytes = -1L;
    /**
     * Last strings written to each pane. Each update compares its new string against these and
     * skips the setText call when nothing changed.
     */
    private String startValue;
    private String endValue;
    private DisplayVariant displayVariant = DisplayVariant.USAGE_AND_SAVINGS;
    private DisplayFormat displayFormat = DisplayFormat.BYTES;
    /**
     * Starts out null. applyDisplayStyle changes backgrounds only for Mobile or Wifi, and picks
     * the WIFI timeline preset for any value other than Mobile, null included.
     */
    private DataMode selectedNetwork;
    private boolean allTimeSpanFormat;
    private SmartMenu menu;

    /**
     * Set by scheduleRefresh and by deferred toggles, cleared only in refreshIfPending; while it
     * is true, setUsageData runs the full restyle instead of updating texts alone.
     */
    private boolean refreshPending;

    private OnDisplayChangedListener listener;
    // Notifies the listener of the current display settings once the delay has passed
    private final DelayedTask refreshTask = new DelayedTask() {
        @Override
        protected void runTask() {
            if (listener != null)
                listener.onDisplayChanged(displayVariant, displayFormat);
        }
    };

    public SummaryCard(Context context) {
        super(context);
    }

    public SummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public SummaryCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A tap anywhere on the overlay goes to onClick, which cycles the variant.
        View overlay = findViewById(R.id.v2_overlay);
        overlay.setOnClickListener(this);

        startUsageView = findViewById(R.id.v2_card_summary_start_usage);
        startPartIcon = (ImageView) findViewById(R.id.v2_card_summary_start_part_icon);
        startUsageText = (SummaryCardTextView) findViewById(R.id.v2_card_summary_start_usage_text_view);
        startLegendText = (TextView) findViewById(R.id.v2_card_summary_start_usage_legend_text_view);

        endUsageView = findViewById(R.id.v2_card_summary_end_usage);
        endPartIcon = (ImageView) findViewById(R.id.v2_card_summary_end_part_icon);
        endUsageText = (SummaryCardTextView) findViewById(R.id.v2_card_summary_end_usage_text_view);
        endLegendText = (TextView) findViewById(R.id.v2_card_summary_end_usage_legend_text_view);

        dateText = (TextView) findViewById(R.id.v2_card_summary_date);
        timelineSegment = (TimelineSegment) findViewById(R.id.v2_card_summary_timeline_segment);
        pageIndicator = (CirclePageTabIndicator) findViewById(R.id.v2_card_summary_views_indicator);

        // The indicator gets one tab per variant; a variant whose ordinal is past that count falls
        // back to USAGE_AND_SAVINGS so the indicator position stays in range.
        int tabCount = DisplayVariant.count();
        pageIndicator.setTabCount(tabCount);

        if (displayVariant.ordinal() >= tabCount)
            displayVariant = DisplayVariant.USAGE_AND_SAVINGS;

        pageIndicator.setPosition(displayVariant.ordinal(), 0f);

        // The menu is inflated without a parent and then attached to the card's menu anchor view.
        menu = (SmartMenu) LayoutInflater.from(getContext()).inflate(R.layout.v2_smart_menu_summary_card, null);
        menu.attachTo(findViewById(R.id.v2_card_menu));
        menu.setItemChecked(displayFormat.isBytes() ? R.id.v2_show_bytes : R.id.v2_show_percents, true);
        menu.setItemSelectedListener(new SmartMenu.ItemSelectedListener() {
            @Override
            public void onItemSelected(int itemId) {
                // Only picking the unchecked format toggles it, with a delay of 250; picking the
                // item that is already checked does nothing.
                if (itemId == R.id.v2_show_bytes && !displayFormat.isBytes() ||
                        itemId == R.id.v2_show_percents && !displayFormat.isPercent()) {
                    toggleFormat(250L);
                }
            }

            @Override
            public void onMenuDismissed() {
                // Rechecks the item for the current format on every dismiss, so the check mark
                // follows displayFormat even when no toggle happened.
                menu.setItemChecked(displayFormat == DisplayFormat.BYTES
                        ? R.id.v2_show_bytes
                        : R.id.v2_show_percents,
                        true);
            }
        });

        // The layout must make the end usage view a FeatureHintLayout; its starting feature set is
        // kept so setFeatureHintHidden(false) can restore it.
        featureHintLayout = (FeatureHintLayout) endUsageView;
        defaultFeatureSet = featureHintLayout.getFeatureSet();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Each time the window becomes visible, resetDisplay may revert the variant and refresh
        // the tab count.
        if (visibility == View.VISIBLE)
            resetDisplay();
    }

    public void setAllTimeSpanFormat(boolean allTimeSpanFormat) {
        this.allTimeSpanFormat = allTimeSpanFormat;
    }

    /**
     * Called only from refreshIfPending. It sets icons, legends and backgrounds from the variant
     * and network, then resets the timeline props.
     */
    private void applyDisplayStyle() {
        // Checks against the indicator's current tab count, which resetDisplay may have changed
        // since inflation.
        if (displayVariant.ordinal() >= pageIndicator.getTabCount())
            displayVariant = DisplayVariant.USAGE_AND_SAVINGS;

        pageIndicator.setPosition(displayVariant.ordinal(), 0f);

        // Three layouts: usage shows foreground and background panes; savings shows network data
        // against savings; any other variant shows network data against wasted data with the red
        // end background.
        if (displayVariant.isUsage()) {
            startPartIcon.setImageResource(R.drawable.v2_foreground_usage_56);
            startLegendText.setText(R.string.v2_label_foreground_data_lower);

            endPartIcon.setImageResource(R.drawable.v2_background_usage_56);
            endLegendText.setText(R.string.v2_label_background_data_lower);

            if (selectedNetwork == DataMode.Mobile) {
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
                endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_blue_dark);
            } else if (selectedNetwork == DataMode.Wifi) {
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
                endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_turquoise_dark);
            }
        } else if (displayVariant.isSavings()) {
            endPartIcon.setImageResource(R.drawable.ic_leaf_white_56x56);
            endLegendText.setText(R.string.v2_savings_lower_case);
            endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_green);

            if (selectedNetwork == DataMode.Mobile) {
                startPartIcon.setImageResource(R.drawable.ic_mobile_white_56);
                startLegendText.setText(R.string.v2_mobile_data_lower_case);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
            } else if (selectedNetwork == DataMode.Wifi) {
                startPartIcon.setImageResource(R.drawable.ic_wireless_white_56);
                startLegendText.setText(R.string.v2_pref_wifi_data_header);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
            }
        } else {
            endPartIcon.setImageResource(R.drawable.ic_waste_56x56);
            endLegendText.setText(R.string.v2_wasted_data_lower_case);
            endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_boost_red);

            if (selectedNetwork == DataMode.Mobile) {
                startPartIcon.setImageResource(R.drawable.ic_mobile_white_56);
                startLegendText.setText(R.string.v2_mobile_data_lower_case);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
            } else if (selectedNetwork == DataMode.Wifi) {
                startPartIcon.setImageResource(R.drawable.ic_wireless_white_56);
                startLegendText.setText(R.string.v2_pref_wifi_data_header);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
            }
        }

        // Any network other than Mobile, null included, gets the Wi-Fi preset.
        TimelineConfig.Preset timelinePreset = selectedNetwork == DataMode.Mobile
                ? TimelineConfig.Preset.SUMMARY_MOBILE
                : TimelineConfig.Preset.SUMMARY_WIFI;
        timelineSegment.setProps(TimelineSegment.Props.create(getContext(), timelinePreset, 0));
    }

    /**
     * With a refresh pending, the stored data is drawn by the full refresh, which also applies the
     * pending style; otherwise only the texts are updated.
     */
    public void setUsageData(UsageStats.Totals startStats, UsageStats.Totals endStats, long totalBytes) {
        this.startStats = startStats;
        this.endStats = endStats;
        this.totalBytes = totalBytes;

        if (refreshPending)
            refreshIfPending(false);
        else
            updateTexts(false);
    }

    /**
     * Cancels any scheduled refreshTask before restyling, then writes the texts. Nothing happens
     * if no refresh is pending.
     */
    public void refreshIfPending(boolean fromUserAction) {
        if (refreshPending) {
            refreshPending = false;
            refreshTask.cancel();
            applyDisplayStyle();
            updateTexts(fromUserAction);
        }
    }

    /**
     * Branches on the variant in the same order as applyDisplayStyle, so each style is paired with
     * its own text routine.
     */
    private void updateTexts(boolean fromUserAction) {
        if (startStats != null && endStats != null && totalBytes != -1L) {
            if (displayVariant.isUsage())
                updateBytesTexts(fromUserAction);
            else if (displayVariant.isSavings())
                updateTimeSpanTexts(fromUserAction);
            else
                updateEndText(fromUserAction);
        }
    }

    /**
     * In percent mode, both panes take their labels from the one pair returned by rangeLabels. In
     * bytes mode, each pane shows its own total, or a 0 to 1048576 range with one digit when that
     * total is zero or less.
     */
    private void updateBytesTexts(boolean fromUserAction) {
        Pair<String, String> percentTexts = null;

        // percentTexts stays null in bytes mode; the expressions below read it only when the
        // format is percent, so it is never dereferenced while null.
        if (displayFormat.isPercent())
            percentTexts = ChartFormatter.rangeLabels(startStats, endStats);

        // Example in bytes mode: a start total of 0 gives formatRangeWithDigits(0, 1048576, 1),
        // and a total of 5000 gives formatBytes(5000).
        String text = displayFormat.isPercent()
                ? percentTexts.first
                : startStats.getTotal() > 0
                ? ChartFormatter.formatBytes(startStats.getTotal())
                : ChartFormatter.formatRangeWithDigits(0L, 1048576L, 1);
        if (!StringUtils.equals(startValue, text)) {
            // A null result from styleText means no spans apply, so the plain string is set with a
            // NORMAL buffer instead.
            CharSequence styledText = ChartFormatter.styleText(displayFormat.isBytes(), text);

            if (styledText != null)
                startUsageText.setText(styledText, BufferType.SPANNABLE, fromUserAction);
            else
                startUsageText.setText(text, BufferType.NORMAL, fromUserAction);

            startValue = text;
        }

        text = displayFormat.isPercent()
                ? percentTexts.second
                : endStats.getTotal() > 0
                ? ChartFormatter.formatBytes(endStats.getTotal())
                : ChartFormatter.formatRangeWithDigits(0L, 1048576L, 1);
        if (!StringUtils.equals(endValue, text)) {
            CharSequence styledText = ChartFormatter.styleText(displayFormat.isBytes(), text);

            if (styledText != null)
                endUsageText.setText(styledText, BufferType.SPANNABLE, fromUserAction);
            else
                endUsageText.setText(text, BufferType.NORMAL, fromUserAction);

            endValue = text;
        }
    }

    /**
     * Start shows the combined total of both totals. End shows the bytes from
     * ChartFormatter.bytesOf. In bytes mode the upper bound is min(combined, 1 MiB), raised to the
     * used bytes if they are larger. Example: used 300000 with combined 5000000 gives 300000 to
     * 1048576. Used 2000000 gives 2000000 to 2000000.
     */
    private void updateTimeSpanTexts(boolean fromUserAction) {
        // copyOf keeps the add below from changing startStats, which later refreshes read again.
        UsageStats.Totals combined = UsageStats.Totals.copyOf(startStats);
        combined.add(endStats);
        long combinedTotal = combined.getTotal();

        updateStartText(fromUserAction, combinedTotal);

        // Percent mode ignores bytesUsed and formats the combined totals directly.
        long bytesUsed = ChartFormatter.bytesOf(combined);
        String text = displayFormat.isPercent()
                ? ChartFormatter.formatTotals(combined)
                : bytesUsed > 0
                ? ChartFormatter.formatRange(bytesUsed, Math.max(Math.min(combinedTotal, 1048576L), bytesUsed))
                : combinedTotal > 0
                ? ChartFormatter.formatRangeWithDigits(0L, Math.min(combinedTotal, 1048576L), 1)
                : ChartFormatter.formatRangeWithDigits(0L, 1048576L, 1);
        if (!StringUtils.equals(endValue, text)) {
            CharSequence styledText = ChartFormatter.styleText(displayFormat.isBytes(), text);

            if (styledText != null)
                endUsageText.setText(styledText, BufferType.SPANNABLE, fromUserAction);
            else
                endUsageText.setText(text, BufferType.NORMAL, fromUserAction);

            endValue = text;
        }
    }

    /**
     * The start pane always uses bytes styling, whatever the format, because it holds a byte count
     * in every variant that calls this.
     */
    private void updateStartText(boolean fromUserAction, long timeSpanBytes) {
        String text = timeSpanBytes > 0
                ? ChartFormatter.formatBytes(timeSpanBytes)
                : ChartFormatter.formatRangeWithDigits(0L, 1048576L, 1);
        if (!StringUtils.equals(startValue, text)) {
            CharSequence styledText = ChartFormatter.styleText(true, text);

            if (styledText != null)
                startUsageText.setText(styledText, BufferType.SPANNABLE, fromUserAction);
            else
                startUsageText.setText(text, BufferType.NORMAL, fromUserAction);

            startValue = text;
        }
    }

    /**
     * Used for the variant that is neither usage nor savings: the start pane shows the combined
     * total, and the end pane shows totalBytes against that total.
     */
    public void updateEndText(boolean fromUserAction) {
        UsageStats.Totals combined = UsageStats.Totals.copyOf(startStats);
        combined.add(endStats);
        long combinedTotal = combined.getTotal();

        // Percent example: totalBytes 300 with combined 1000 gives 300*100/1000 = 30; combined 0
        // gives 0, which avoids dividing by zero. Bytes example: totalBytes 300000 with combined
        // 5000000 gives the range 300000 to 1048576.
        updateStartText(fromUserAction, combinedTotal);

        // Percentage is capped at 99
        String text = displayFormat.isPercent()
                ? StringUtils.percentText(combinedTotal > 0 ? Math.min(99, (int) ((totalBytes * 100) / combinedTotal)) : 0)
                : totalBytes > 0
                ? ChartFormatter.formatRange(totalBytes, Math.max(Math.min(combinedTotal, 1048576L), totalBytes))
                : combinedTotal > 0
                ? ChartFormatter.formatRangeWithDigits(0L, Math.min(combinedTotal, 1048576L), 1)
                : ChartFormatter.formatRangeWithDigits(0L, 1048576L, 1);
        // Like the other panes, the view is written only when the new string differs from
        // endValue.
        if (!StringUtils.equals(endValue, text)) {
            CharSequence styledText = ChartFormatter.styleText(displayFormat.isBytes(), text);

            if (styledText != null)
                endUsageText.setText(styledText, BufferType.SPANNABLE, fromUserAction);
            else
                endUsageText.setText(text, BufferType.NORMAL, fromUserAction);

            endValue = text;
        }
    }

    /**
     * A null range leaves the previous date text in place.
     */
    public void setDateRange(TimeSpan usageRange) {
        if (usageRange != null) {
            // The checks run in order. The all-time format shows month and year. A span longer
            // than one day shows a date range without the year. A span of exactly one day or less
            // is labelled today or yesterday by its start time, or else shown as its start date.
            if (allTimeSpanFormat) {
                dateText.setText(DateUtils.formatDateRange(getContext(),
                        usageRange.getStart(),
                        usageRange.getEnd(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
            } else if (usageRange.getDuration() > DateUtils.DAY_IN_MILLIS) {
                dateText.setText(DateUtils.formatDateRange(getContext(),
                        usageRange.getStart(),
                        usageRange.getEnd(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            } else if (TimeSpan.isToday(usageRange.getStart())) {
                dateText.setText(R.string.v2_label_today);
            } else if (TimeSpan.isYesterday(usageRange.getStart())) {
                dateText.setText(R.string.v2_label_yesterday);
            } else {
                dateText.setText(DateUtils.formatDateTime(getContext(),
                        usageRange.getStart(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            }
        }
    }

    /**
     * Hidden swaps in the shared HIDDEN set; showing restores the set captured in onFinishInflate.
     */
    public void setFeatureHintHidden(boolean hidden) {
        featureHintLayout.setFeatureSet(hidden ? FeatureHintAttributes.HIDDEN : defaultFeatureSet);
    }

    /**
     * Only an actual change triggers a refresh, and that refresh runs at once, not after a delay.
     */
    public void setNetwork(DataMode network) {
        if (selectedNetwork != network) {
            selectedNetwork = network;
            scheduleRefresh();
        }
    }

    public void setTimelineVisible(boolean visible) {
        timelineSegment.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public DisplayVariant getDisplayVariant() {
        return displayVariant;
    }

    public DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    /**
     * Applies both values and refreshes at once; unlike the toggles, it neither delays nor
     * notifies the listener.
     */
    public void onDisplayChanged(DisplayVariant displayVariant, DisplayFormat displayFormat) {
        if (this.displayVariant != displayVariant || this.displayFormat != displayFormat) {
            this.displayVariant = displayVariant;
            this.displayFormat = displayFormat;
            scheduleRefresh();
        }
    }

    /**
     * A variant that needs a reset goes back to USAGE_AND_SAVINGS in bytes format. The tab count
     * is updated afterwards, and applyDisplayStyle checks the variant against that count on the
     * next refresh.
     */
    public void resetDisplay() {
        if (displayVariant.needsReset())
            onDisplayChanged(DisplayVariant.USAGE_AND_SAVINGS, DisplayFormat.BYTES);
        pageIndicator.updateTabCount(DisplayVariant.count());
    }

    /**
     * Sets the flag and then consumes it straight away, so restyling and texts happen
     * synchronously.
     */
    private void scheduleRefresh() {
        refreshPending = true;
        refreshIfPending(false);
    }

    public void setListener(OnDisplayChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Cycles the variant with a delay of 250 and shows the toggle hint on every tap.
     */
    @Override
    public void onClick(View v) {
        toggleVariant(250L);
        FeatureHintAttributes.Hint.SummaryCardToggle.show(getContext());
    }

    /**
     * When next() gives back the same variant, nothing changes. With a listener set, the panes
     * keep the old variant until refreshIfPending runs; the task only notifies the listener.
     */
    public void toggleVariant(long delay) {
        DisplayVariant newDisplayVariant = displayVariant.next();

        if (newDisplayVariant != displayVariant) {
            displayVariant = newDisplayVariant;
            trackToggleEvent();
            if (listener != null) {
                refreshPending = true;
                refreshTask.schedule(delay);
            } else
                scheduleRefresh();
        }
    }

    /**
     * Works like toggleVariant, except that it shows no hint.
     */
    public void toggleFormat(long delay) {
        DisplayFormat newDisplayFormat = displayFormat.next();

        if (newDisplayFormat != displayFormat) {
            displayFormat = newDisplayFormat;
            if (listener != null) {
                refreshPending = true;
                refreshTask.schedule(delay);
            } else
                scheduleRefresh();
        }
    }

    /**
     * Shows the foreground/background hint only when the toggle lands on a usage variant.
     */
    private void trackToggleEvent() {
        if (displayVariant.isUsage()) {
            Hint.SummaryCardToggleBgFg.show(getContext());
        }
    }

}
