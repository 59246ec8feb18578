/*
 * Summarizes data used and saved over one time span on top of SummaryCardBase. The usage counters,
 * the variant, the format and several display flags are held in fields. Nearly every setter stores
 * its value and calls updateVariant, which rebinds through bindViewHolder. bindViewHolder turns
 * the counters into used and saved bytes, picks the title and value for the variant, and fills the
 * value, message, action and period views. When the base moves to the next tab, bindViewHolder
 * adopts that tab as the variant and tells the listener; format changes from the action line reach
 * the listener through handleActionClick.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.ui.ChartFormatter;
import app.ui.StringUtils;

import com.opera.max.boost.TimeFormatter;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.WebUsage;

import java.util.List;

/**
 * Summary of the data used and saved in a time span. A tap moves to the next variant (usage and
 * savings, savings, usage), the action line switches between bytes and percents, and the detail
 * button shows foreground and background usage apart.
 */
public class SavingsSummaryCard extends SummaryCardBase {

    /**
     * Told of every change the user makes to the variant or the format.
     */
    public interface SummaryListener {
        default void onSummaryCardChanged(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        }

        default void onVariantClick(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        }

        default void onRangeSelected(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        }
    }

    /**
     * Tab order for the next-variant tap; variants outside this list have no tabs and are shown
     * alone.
     */
    private static final StatsDisplayUtils.DisplayVariant[] TABS = {
            StatsDisplayUtils.DisplayVariant.USAGE_AND_SAVINGS,
            StatsDisplayUtils.DisplayVariant.SAVINGS,
            StatsDisplayUtils.DisplayVariant.USAGE};

    /**
     * May be null; every notification checks it first.
     */
    private SummaryListener listener;
    private StatsDisplayUtils.DisplayVariant variant = StatsDisplayUtils.DisplayVariant.USAGE_AND_SAVINGS;
    private StatsDisplayUtils.DisplayFormat format = StatsDisplayUtils.DisplayFormat.BYTES;
    private boolean allTimeSpanFormat;
    private boolean expanded;
    private boolean busy;
    private long duration;
    private DataMode timeline;
    private TimeSpan timeSpan;
    /**
     * Start empty so the card can bind before setStats is first called.
     */
    private WebUsage.TrafficCounter foreground = WebUsage.TrafficCounter.empty();
    private WebUsage.TrafficCounter background = WebUsage.TrafficCounter.empty();
    private long savingsOffBytes;

    public SavingsSummaryCard(Context context) {
        this(context, null);
    }

    public SavingsSummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        inflate(context, R.layout.savings_summary_card, this);
    }

    /**
     * Flips only the format and keeps the variant, rebinding with update false because the value
     * on screen changes kind; the listener then hears of it both as a range selection and as a
     * general change.
     */
    public static void handleActionClick(SavingsSummaryCard card, View view) {
        card.setDisplayFormat(card.variant, card.format.isBytes()
                ? StatsDisplayUtils.DisplayFormat.PERCENTS : StatsDisplayUtils.DisplayFormat.BYTES);
        if (card.listener != null) {
            card.listener.onRangeSelected(card.variant, card.format);
            card.listener.onSummaryCardChanged(card.variant, card.format);
        }
    }

    public static void handleDetailsClick(SavingsSummaryCard card, View view) {
        card.setExpanded(!card.expanded);
    }

    public static void handlePremiumClick(SavingsSummaryCard card, View view) {
        PremiumActivity.start(view.getContext());
    }

    public void setListener(SummaryListener listener) {
        this.listener = listener;
    }

    public void setAllTimeSpanFormat(boolean allTimeSpanFormat) {
        this.allTimeSpanFormat = allTimeSpanFormat;
        updateVariant(true);
    }

    /**
     * A variant without a tab of its own (wasted data, free basics) is shown alone.
     */
    public void setDisplayFormat(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        // Null keeps the current value, so a caller can change just one of the two.
        this.variant = variant != null ? variant : this.variant;
        this.format = format != null ? format : this.format;
        updateVariant(false);
    }

    public StatsDisplayUtils.DisplayVariant getDisplayVariant() {
        return variant;
    }

    public StatsDisplayUtils.DisplayFormat getDisplayFormat() {
        return format;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        updateVariant(true);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        updateVariant(true);
    }

    /**
     * Leaving free basics mode always returns to the usage-and-savings variant, not to whichever
     * tab was shown before; the format is kept.
     */
    public void setFreeBasicsMode(boolean freeBasicsMode) {
        setDisplayFormat(freeBasicsMode ? StatsDisplayUtils.DisplayVariant.FREE_BASICS_SAVINGS
                : StatsDisplayUtils.DisplayVariant.USAGE_AND_SAVINGS, format);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        updateVariant(true);
    }

    /**
     * Does not rebind; the mode label shows up on the next bind.
     */
    public void setTimeline(DataMode timeline) {
        this.timeline = timeline;
    }

    public void setTimeSpan(TimeSpan timeSpan) {
        this.timeSpan = timeSpan;
        updateVariant(true);
    }

    /**
     * New stats end the busy state.
     */
    public void setStats(List<WebUsage.UidCounter> foregroundStats, List<WebUsage.UidCounter> backgroundStats, WebUsage.TotalsTracker.Snapshot savingsOff) {
        foreground = sum(foregroundStats);
        background = sum(backgroundStats);
        // Without a snapshot, no savings-off traffic is counted.
        savingsOffBytes = savingsOff != null ? savingsOff.getBytes(false) : 0;
        busy = false;
        updateVariant(true);
    }

    /**
     * Null gives an empty counter, so missing stats read as zero.
     */
    private static WebUsage.TrafficCounter sum(List<WebUsage.UidCounter> counters) {
        WebUsage.TrafficCounter total = WebUsage.TrafficCounter.empty();
        if (counters != null) {
            for (WebUsage.UidCounter counter : counters) {
                total.addCounter(counter);
            }
        }
        return total;
    }

    private boolean hasTabs() {
        return !variant.needsReset();
    }

    @Override
    protected int getVariantCount() {
        // With one variant, the base never cycles on a tap.
        return hasTabs() ? TABS.length : 1;
    }

    @Override
    protected int getVariantIndex() {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == variant) {
                return i;
            }
        }
        // Variants outside TABS map to 0, which with a count of 1 is the only index bindViewHolder
        // receives.
        return 0;
    }

    @Override
    protected void initViewHolder(ViewHolder holder) {
        holder.actionView.setOnClickListener(new SavingsSummaryActionClickListener(this));
        holder.detailView.setOnClickListener(new SavingsSummaryDetailsClickListener(this));
        findViewById(R.id.premium_button).setOnClickListener(new SavingsSummaryPremiumClickListener(this));
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, boolean update, int index) {
        // A differing tab index comes from the base's tap cycle; without tabs the index is
        // ignored, so a wasted data or free basics variant is kept.
        if (hasTabs() && TABS[index] != variant) {
            variant = TABS[index];
            if (listener != null) {
                listener.onVariantClick(variant, format);
                listener.onSummaryCardChanged(variant, format);
            }
        }
        // Used counts sent and pending traffic of both kinds plus traffic with savings off; saved
        // is net received traffic. For example, used 300 and saved 700 give a total of 1000.
        long used = foreground.getSentAndPending() + background.getSentAndPending() + savingsOffBytes;
        long saved = foreground.getNetReceived() + background.getNetReceived();
        long total = used + saved;

        int title;
        long value;
        switch (variant) {
            case SAVINGS:
            case FREE_BASICS_SAVINGS:
            case FREE_BASICS_INFO:
                title = R.string.v2_data_saved;
                value = saved;
                break;
            case WASTED_DATA:
                title = R.string.wastedDataLabel;
                value = savingsOffBytes;
                break;
            // USAGE_AND_SAVINGS and USAGE both show the used bytes; they differ only in the
            // message line.
            default:
                title = R.string.v2_timeline_data_used;
                value = used;
                break;
        }
        holder.titleView.setText(title);
        if (busy) {
            holder.valueView.clear();
        } else if (format.isBytes() || total <= 0) {
            holder.valueView.setValue(ChartFormatter.formatBytes(value), TextView.BufferType.NORMAL, update);
        } else {
            holder.valueView.setValue(StringUtils.formatPercent((int) (value * 100 / total)), TextView.BufferType.NORMAL, update);
        }

        StringBuilder message = new StringBuilder();
        if (variant == StatsDisplayUtils.DisplayVariant.USAGE_AND_SAVINGS) {
            message.append(getContext().getString(R.string.savings, ChartFormatter.formatBytes(saved)));
        }
        if (expanded) {
            // Detail line: foreground usage, then background usage.
            appendLine(message, ChartFormatter.formatBytes(foreground.getSentAndPending()) + " / " + ChartFormatter.formatBytes(background.getSentAndPending()));
        }
        if (duration > 0) {
            appendLine(message, TimeFormatter.formatDuration(duration, TimeFormatter.AppearanceSpec.NORMAL));
        }
        holder.messageView.setText(message);
        // Shows the unit that a tap on the action line switches to.
        holder.actionView.setText(format.isBytes() ? "%" : "B");

        if (allTimeSpanFormat || timeSpan == null) {
            holder.periodView.setText(R.string.all_time_label);
        } else {
            holder.setTimeSpan(timeSpan, true);
        }
        if (timeline != null) {
            // Appended after the period text was set in this same bind, so the label does not
            // stack up across binds.
            holder.periodView.append(" \u00b7 " + getContext().getString(timeline.isMobile()
                    ? R.string.mode_mobile_savings : R.string.mode_wifi_savings));
        }
    }

    private static void appendLine(StringBuilder builder, CharSequence line) {
        // A newline goes only between lines, never before the first.
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(line);
    }
}
