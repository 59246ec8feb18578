package com.opera.max.ui.grace;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.util.TimeSpan;

/**
 * A card that shows one of several variants at a time, each a value with a chart, a title and an
 * action line. A tap on the card moves to the next variant. Subclasses inflate the layout with the
 * summary views, then say how many variants there are, which one is shown and how each binds.
 */
public abstract class SummaryCardBase extends FrameLayout implements CardHost {
    private ViewHolder holder;

    protected SummaryCardBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOnClickListener(v -> showNextVariant());
    }

    protected abstract int getVariantCount();

    protected abstract int getVariantIndex();

    /**
     * Called once, when the views are first needed.
     */
    protected abstract void initViewHolder(ViewHolder holder);

    /**
     * Binds variant index; update is true when the variant on screen only got new data.
     */
    protected abstract void bindViewHolder(ViewHolder holder, boolean update, int index);

    private ViewHolder getHolder() {
        if (holder == null) {
            holder = new ViewHolder(this);
            initViewHolder(holder);
        }
        return holder;
    }

    /**
     * Rebinds the variant given by getVariantIndex; nothing is shown while there is no variant.
     */
    protected void updateVariant(boolean update) {
        int count = getVariantCount();
        if (count > 0) {
            bindViewHolder(getHolder(), update, Math.min(Math.max(getVariantIndex(), 0), count - 1));
        }
    }

    private void showNextVariant() {
        int count = getVariantCount();
        if (count > 1) {
            bindViewHolder(getHolder(), false, (getVariantIndex() + 1) % count);
        }
    }

    @Override
    public void setHost(Object host) {
        getHolder();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    public static class ViewHolder {
        public final View iconBackground;
        public final TextView titleView;
        public final TextView periodView;
        public final View detailView;
        public final ViewGroup valueContainer;
        public final ValueView valueView;
        public final TextView messageView;
        public final ChartView chartView;
        public final TextView actionView;
        public final View footerView;

        ViewHolder(View root) {
            iconBackground = root.findViewById(R.id.icon_background);
            titleView = root.findViewById(R.id.summary_title);
            periodView = root.findViewById(R.id.summary_period);
            detailView = root.findViewById(R.id.summary_detail);
            valueContainer = root.findViewById(R.id.value_container);
            valueView = root.findViewById(R.id.value_text);
            messageView = root.findViewById(R.id.summary_message);
            chartView = root.findViewById(R.id.summary_chart);
            actionView = root.findViewById(R.id.summary_action);
            footerView = root.findViewById(R.id.summary_footer);
        }

        /**
         * Shows the span as a date range; today alone reads as a single date.
         */
        public void setTimeSpan(TimeSpan span, boolean abbreviated) {
            int flags = DateUtils.FORMAT_SHOW_DATE | (abbreviated ? DateUtils.FORMAT_ABBREV_MONTH : 0);
            long end = Math.min(span.getEnd(), TimeSpan.now());
            periodView.setText(DateUtils.formatDateRange(periodView.getContext(), span.getStart(), Math.max(end, span.getStart()), flags));
        }
    }

    /**
     * The big number of a summary card.
     */
    public static class ValueView extends AppCompatTextView {
        public ValueView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void clear() {
            setText(null);
        }

        /**
         * update marks new data for the value already on screen; the text is set either way.
         */
        public void setValue(CharSequence value, BufferType type, boolean update) {
            setText(value, type);
        }
    }

    /**
     * The small chart beside the value.
     */
    public static class ChartView extends AppCompatImageView {
        public ChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void clear() {
            setImageDrawable(null);
        }

        public void setImage(int drawableRes, boolean update) {
            setImageResource(drawableRes);
        }
    }
}
