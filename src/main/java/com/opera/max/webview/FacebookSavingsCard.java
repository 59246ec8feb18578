/*
 * A card that shows how much data was saved under one webview stats key over yesterday and today,
 * as a formatted byte count and a ring chart of the saved share. attach registers a date-change
 * receiver, computes the two-day range and registers a stats monitor. show and hide switch the
 * monitor on and off and refresh the display, and detach releases the monitor and unregisters the
 * receiver. A date change shifts the range and re-registers the monitor. Tapping the overlay opens
 * today's details for the mobile or Wi-Fi timeline, then asks the host to remove the card.
 */
package com.opera.max.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.global.sdk.modes.DataUsage;
import com.opera.max.shared.ui.Card;
import com.opera.max.shared.ui.CardHost;
import com.opera.max.shared.utils.DataFormat;
import app.ui.StringUtils;
import com.opera.max.shared.utils.UiUtils;
import com.opera.max.global.R;

public class FacebookSavingsCard extends FrameLayout implements Card {
    /**
     * This holds whatever attach was given and is used only when it is a CardHost.
     */
    private Object listener;
    private TextView savedText;
    private FacebookUsageChart chart;

    private SavingsStatsManager.Monitor usageStats;
    private long rangeStart;
    private long rangeLength;
    /**
     * This caches the last formatted byte string, so the label is rewritten only when that string
     * changes.
     */
    private String lastSavingsText;

    private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && StringUtils.equals(Intent.ACTION_DATE_CHANGED, intent.getAction())) {
                // The range moves first, so the monitor registered after releasing the old one
                // covers the new two days.
                updateRange();
                releaseStats();
                loadStats();
            }
        }
    };

    @Keep
    public FacebookSavingsCard(Context context) {
        super(context);
        initViews();
    }

    public FacebookSavingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FacebookSavingsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("NewApi")
    public FacebookSavingsCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    @Override
    public void attach(Object cardListener) {
        listener = cardListener;

        // attach and detach must be paired, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getContext().registerReceiver(dateChangeReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        updateRange();
        loadStats();
    }

    @Override
    public void show() {
        setStatsVisible(true);
    }

    @Override
    public void hide() {
        setStatsVisible(false);
    }

    @Override
    public void detach() {
        releaseStats();
        getContext().unregisterReceiver(dateChangeReceiver);
    }

    private void setStatsVisible(boolean statsVisible) {
        // After detach the monitor is null, so showing or hiding registers a fresh one using the
        // stored range.
        if (usageStats == null) {
            releaseStats();
            loadStats();
        }
        usageStats.setActive(statsVisible);
        // The display refreshes only while visible and only once the monitor has data.
        if (statsVisible && usageStats.hasData()) {
            refreshSavings();
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.v2_facebook_savings_stats, this, true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getContext().getString(R.string.v2_app_stats_title,
                getContext().getString(R.string.v2_facebook)));

        savedText = (TextView) findViewById(R.id.facebook_savings_recently_saved);

        chart = (FacebookUsageChart) findViewById(R.id.facebook_savings_chart);
        findViewById(R.id.v2_facebook_savings_overlay).setOnClickListener(new UiUtils.ClickListener() {
            @Override
            protected void onClicked() {
                openDetails();
                // Details open before removal is requested, using the card's context.
                requestRemoval();
            }
        });
    }

    private void openDetails() {
        Intent detailsIntent = WebViewActivity.WebViewCommand.OpenTodayDetails.createIntent(getContext());
        if (isOnMobileData()) {
            WebViewActivity.TimelineSource.Mobile.applyTo(detailsIntent);
        } else {
            WebViewActivity.TimelineSource.Wifi.applyTo(detailsIntent);
        }
        UiUtils.startActivitySafely(getContext(), detailsIntent);
    }

    public float getSavingsRatio() {
        float savingsRatio = 0f;
        // This returns 0 when the chart or the monitor is missing; otherwise it recomputes from
        // the current stats, so the value is fresh.
        if (chart != null && usageStats != null) {
            refreshSavings();
            savingsRatio = chart.getSavingsRatio();
        }
        return savingsRatio;
    }

    // Range starts at the beginning of yesterday and spans two days.
    private void updateRange() {
        long now = System.currentTimeMillis();
        long day = 24 * 60 * 60 * 1000L;
        // The modulo works on epoch milliseconds, so the boundary is a UTC midnight. For example,
        // now = 3.5 days gives 3.5 - 0.5 - 1 = 2 days, which is the start of yesterday.
        rangeStart = now - now % day - day;
        rangeLength = 2 * day;
    }

    private void loadStats() {
        // The listener refreshes the display on every stats change reported by the manager.
        usageStats = SavingsStatsManager.getInstance(getContext()).register(
                "com.opera.max.facebook.webview", rangeStart, rangeLength,
                7,
                new SavingsStatsManager.Listener() {
                    @Override
                    public void onStatsChanged() {
                        refreshSavings();
                    }
                });
    }

    private void releaseStats() {
        if (usageStats != null) {
            usageStats.release();
            // Clearing the field is how setStatsVisible knows to register a new monitor.
            usageStats = null;
        }
    }

    private void refreshSavings() {
        DataUsage savingsStats = usageStats.getStats();

        long saved = savingsStats.getSavedBytes();
        long used = savingsStats.getUsedBytes();
        long total = saved + used;

        // Saved 300 and used 700 give 300 / 1000 = 0.3; a total of 0 yields 0 instead of dividing
        // by zero.
        chart.setSavingsRatio(total > 0 ? ((float) saved / total) : 0);

        String savings = DataFormat.formatBytes(saved);
        if (!savings.equals(lastSavingsText)) {
            lastSavingsText = savings;
            savedText.setText(DataFormat.formatSavings(true, lastSavingsText));
        }
    }

    private boolean isOnMobileData() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network counts as mobile. Mobile and WiMAX give true, and any other type, such
        // as Wi-Fi, gives false.
        return activeNetworkInfo == null
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                || activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX;
    }

    private void requestRemoval() {
        // Any other listener type makes the tap only open details.
        if (listener instanceof CardHost) {
            ((CardHost) listener).requestCardRemoval(this);
        }
    }
}
