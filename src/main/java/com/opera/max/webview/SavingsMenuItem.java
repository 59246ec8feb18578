/*
 * Shows the data saved over yesterday and today as a percentage followed by a byte count, kept
 * current by a SavingsManager query. The host must call onCreate first, which registers a
 * date-change receiver and opens the query. onResume and onPause switch the query on and off, and
 * onDestroy closes it and unregisters the receiver. When the date changes, the range moves forward
 * and the query is replaced. Both the query callback and getSavingsRatio recompute the text, which
 * is rebuilt only when the formatted strings change.
 */
package com.opera.max.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.annotation.Keep;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.global.sdk.modes.SavingsSummary;
import com.opera.max.shared.ui.ViewLifecycle;
import com.opera.max.shared.utils.ByteFormat;
import com.opera.max.util.TextUtil;
import com.opera.max.global.R;

public class SavingsMenuItem extends FrameLayout implements ViewLifecycle {
    private Object boundData;
    private TextView statsText;
    /**
     * Start of the queried window in epoch milliseconds, always at a UTC midnight.
     */
    private long rangeStart;
    private long rangeLength;
    private SavingsManager.Query savingsQuery;
    /**
     * Last shown strings, compared so the TextView is reset only when the visible text changes.
     */
    private String lastSavingsText;
    private String lastRatioText;
    private float savingsRatio;
    private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtil.areEqual(Intent.ACTION_DATE_CHANGED, intent.getAction())) {
                updateRange();
                // The old query is closed before it is replaced so it stops calling back.
                cancelSavingsQuery();
                requestSavings();
            }
        }
    };

    @Keep
    public SavingsMenuItem(Context context) {
        super(context);
        initViews();
    }

    public SavingsMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SavingsMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("NewApi")
    public SavingsMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    @Override
    public void onCreate(Object data) {
        boundData = data;
        getContext().registerReceiver(dateChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        updateRange();
        requestSavings();
    }

    @Override
    public void onResume() {
        setStatsVisible(true);
    }

    @Override
    public void onPause() {
        setStatsVisible(false);
    }

    /**
     * Must follow onCreate, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        cancelSavingsQuery();
        getContext().unregisterReceiver(dateChangeReceiver);
    }

    /**
     * If the query was closed, a new one is opened for the current range before being switched on;
     * on resume, an existing result updates the text at once instead of waiting for a callback.
     */
    private void setStatsVisible(boolean visible) {
        if (savingsQuery == null) {
            cancelSavingsQuery();
            requestSavings();
        }
        savingsQuery.setActive(visible);
        if (visible && savingsQuery.hasResult()) {
            updateSavingsText();
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_facebook_savings_stats, this, true);
        statsText = (TextView)findViewById(R.id.savings_stats);
    }

    // Range covers yesterday and today
    private void updateRange() {
        // Days are cut at UTC midnight because the remainder is taken from epoch time: at 1.5 days
        // after the epoch, rangeStart is 1.5 − 0.5 − 1 = 0 days, and the two-day window ends at
        // the end of the current UTC day.
        long now = System.currentTimeMillis();
        rangeStart = now - now % DateUtils.DAY_IN_MILLIS - DateUtils.DAY_IN_MILLIS;
        rangeLength = DateUtils.DAY_IN_MILLIS * 2;
    }

    private void requestSavings() {
        // Overwrites the field; the date-change path clears any old query first, and in
        // setStatsVisible the field is already null.
        savingsQuery = SavingsManager.getInstance(getContext())
                .query("com.opera.max.facebook.webview", rangeStart, rangeLength, 7, new SavingsManager.Callback() {
            @Override
            public void onSavingsUpdated() {
                updateSavingsText();
            }
        });
    }

    private void cancelSavingsQuery() {
        if (savingsQuery != null) {
            savingsQuery.close();
            savingsQuery = null;
        }
    }

    private void updateSavingsText() {
        // Expects a result to exist; setStatsVisible and getSavingsRatio check hasResult() before
        // calling.
        SavingsSummary result = savingsQuery.getResult();
        long bytesSaved = result.getSavedBytes();
        long bytesTotal = result.getUsedBytes() + result.getSavedBytes();
        // Saved over used plus saved, e.g. 300 saved and 700 used give 0.3; with no traffic the
        // ratio is 0 rather than NaN.
        savingsRatio = bytesTotal > 0 ? (float)bytesSaved/bytesTotal : 0;
        String text = ByteFormat.formatBytes(bytesSaved);
        String ratio = TextUtil.formatPercent(savingsRatio);
        if (!text.equals(lastSavingsText) || !ratio.equals(lastRatioText)) {
            lastSavingsText = text;
            lastRatioText = ratio;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(ratio);
            sb.append("  ");
            sb.append(ByteFormat.createSpannable(true, text));
            statsText.setText(sb);
        }
    }

    /**
     * Refreshes the shown text as a side effect, and returns 0 when there is no query or no result
     * yet, so 0 can also mean unknown.
     */
    public float getSavingsRatio() {
        if (savingsQuery != null && savingsQuery.hasResult()) {
            updateSavingsText();
            return savingsRatio;
        } else {
            return 0.0f;
        }
    }
}
