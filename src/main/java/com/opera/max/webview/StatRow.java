/*
 * Shows one day's statistics for a web app: the share of data saved, a count of protected
 * requests, ads blocked and images removed, plus a date label. onRefresh registers two broadcast
 * receivers, colours each metric by whether its setting is on, sets the current day window and
 * opens two stats queries whose change listeners call refreshStats. onShow and onHide switch those
 * queries active or inactive, and refresh once on show if either query asks for it. A date-change
 * broadcast moves the window to the new day and opens fresh queries, while a settings broadcast
 * for the same web app id only recolours. Fields holding the last shown values keep unchanged
 * numbers from being written again.
 */
package com.opera.max.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatImageView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.global.sdk.modes.RequestStats;
import com.opera.max.global.sdk.modes.SavingsStats;
import com.opera.max.shared.utils.TintUtils;
import com.opera.max.shared.webapp.WebAppSettings;
import com.opera.max.global.R;

public class StatRow extends FrameLayout implements com.opera.max.shared.ui.ViewLifecycle {
    private WebAppReceiver webAppReceiver = new WebAppReceiver();
    private DateChangeReceiver dateReceiver = new DateChangeReceiver();
    private WebAppStats.SavingsQuery savedStats;
    private WebAppStats.RequestsQuery requestStats;
    /**
     * Default window spans all of time until updateDate sets a one-day window; loadStats passes
     * these bounds to both queries.
     */
    protected long dayStart = 0;
    protected long dayEnd = Long.MAX_VALUE;
    private boolean visible;

    /**
     * Last values written to the views; starting at -1 makes a first value of zero still get
     * written.
     */
    private long shownSaved = -1L;
    private long shownAds = -1L;
    private long shownImages = -1L;

    private float savingsRatio;
    private String savingsText;

    private WebAppSettings webAppSettings;

    /**
     * Starts null, so the first updateStat always sets an icon.
     */
    private StatType currentType;

    private enum StatType {
        Tracker,
        Http,
        Tls,
        Total
    }

    private TextView dataSavedView;
    private TextView adsBlockedView;
    private TextView imagesRemovedView;
    private TextView requestsProtectedView;

    private AppCompatImageView dataSavedIcon;
    private AppCompatImageView adsBlockedIcon;
    private AppCompatImageView imagesRemovedIcon;
    private AppCompatImageView requestsProtectedIcon;

    public StatRow(Context context) {
        super(context);
        bindViews();
    }

    public StatRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public StatRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindViews();
    }

    public StatRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        bindViews();
    }

    /**
     * Adds up fixed counters from the request stats for each type, and Total is the sum of the
     * three other types; null stats or a null type give 0.
     */
    private static long bytesFor(RequestStats stats, StatType type) {
        long bytes = 0;
        if (stats != null && type != null) {
            switch (type) {
                case Tracker:
                    bytes += stats.getValue(1);
                    bytes += stats.getValue(5);
                    break;
                case Http:
                    bytes += stats.getValue(3);
                    break;
                case Tls:
                    bytes += stats.getValue(11);
                    break;
                case Total:
                    bytes += bytesFor(stats, StatType.Tracker);
                    bytes += bytesFor(stats, StatType.Http);
                    bytes += bytesFor(stats, StatType.Tls);
                    break;
            }
        }
        return bytes;
    }

    /**
     * shownSaved holds the number last written to the requests-protected view, and the text
     * changes only when the byte count changes.
     */
    private void updateStat(StatType type, long bytes) {
        if (shownSaved != bytes) {
            shownSaved = bytes;
            requestsProtectedView.setText(com.opera.max.shared.utils.Strings.formatNumber(bytes));
        }

        // The icon is reset only when the type changes; refreshStats always passes Total, so the
        // shield icon is set once.
        if (currentType != type) {
            currentType = type;
            switch (type) {
                case Tracker:
                    requestsProtectedIcon.setImageResource(R.drawable.ic_risk_triangle_white_24);
                    break;
                case Http:
                    requestsProtectedIcon.setImageResource(R.drawable.ic_lockpick_open_white_24);
                    break;
                case Tls:
                    requestsProtectedIcon.setImageResource(R.drawable.ic_lockpick_locked_white_24);
                    break;
                default:
                    requestsProtectedIcon.setImageResource(R.drawable.ic_shield_check_white_24);
                    break;
            }
        }
    }

    /**
     * Every constructor calls this, so the row layout is inflated into this view and the child
     * views are looked up before any update runs.
     */
    private void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.ultra_stats_row, this, true);

        dataSavedView = (TextView) findViewById(R.id.ultra_stats_data_saved);
        requestsProtectedView = (TextView) findViewById(R.id.ultra_stats_requests_protected);
        adsBlockedView = (TextView) findViewById(R.id.ultra_stats_ads_blocked);
        imagesRemovedView = (TextView) findViewById(R.id.ultra_stats_images_removed);
        dataSavedIcon = (AppCompatImageView) findViewById(R.id.ultra_stats_data_saved_icon);
        requestsProtectedIcon = (AppCompatImageView) findViewById(R.id.ultra_stats_requests_protected_icon);
        adsBlockedIcon = (AppCompatImageView) findViewById(R.id.ultra_stats_ads_blocked_icon);
        imagesRemovedIcon = (AppCompatImageView) findViewById(R.id.ultra_stats_images_removed_icon);
    }

    /**
     * With no settings, every metric shows its off colours; text colours are resolved colour
     * values, while tints are passed as resource ids to TintUtils.
     */
    private void updateColors() {
        boolean dataOn = webAppSettings != null && webAppSettings.isSavingsOn();
        boolean requestsOn = webAppSettings != null && webAppSettings.isProtectionOn();
        boolean adsOn = webAppSettings != null && webAppSettings.isAdBlockingOn();
        boolean imagesOn = webAppSettings != null && webAppSettings.isImageBlockingOn();
        int textColorOn = ContextCompat.getColor(getContext(), R.color.light_blue);
        int textColorOff = ContextCompat.getColor(getContext(), R.color.grey_card);
        dataSavedView.setTextColor(dataOn ? textColorOn : textColorOff);
        requestsProtectedView.setTextColor(requestsOn ? textColorOn : textColorOff);
        adsBlockedView.setTextColor(adsOn ? textColorOn : textColorOff);
        imagesRemovedView.setTextColor(imagesOn ? textColorOn : textColorOff);
        int iconColorOn = R.color.old_grey;
        int iconColorOff = R.color.grey_card;
        TintUtils.setTint(dataSavedIcon, dataOn ? iconColorOn : iconColorOff);
        TintUtils.setTint(requestsProtectedIcon, requestsOn ? iconColorOn : iconColorOff);
        TintUtils.setTint(adsBlockedIcon, adsOn ? iconColorOn : iconColorOff);
        TintUtils.setTint(imagesRemovedIcon, imagesOn ? iconColorOn : iconColorOff);
    }

    @SuppressLint("StringFormatInvalid")
    private void updateDate() {
        long currentTimeMillis = System.currentTimeMillis();
        // Start of the current UTC day
        long startOfDay = currentTimeMillis - (currentTimeMillis % 86400000);

        // For a current time of 90,000,000 ms, the remainder is 3,600,000, so the window runs from
        // 86,400,000 to 172,800,000.
        dayStart = startOfDay;
        dayEnd = startOfDay + 86400000;

        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        String dateString = DateUtils.formatDateTime(getContext(), startOfDay, flags);
        TextView dateView = (TextView) findViewById(R.id.ultra_stats_date);
        dateView.setText(dateString);
    }

    /**
     * Does nothing until both queries are open; loadStats and setStatsVisible decide when data is
     * there.
     */
    private void refreshStats() {
        if (savedStats != null && requestStats != null) {
            SavingsStats savedData = savedStats.getData();
            RequestStats httpData = requestStats.getData();

            long savedReceived = savedData.getSaved();
            long savedSent = savedData.getUsed() + savedData.getSaved();
            // Share of the saved amount in the total
            savingsRatio = (savedSent > 0) ? ((float) savedReceived / savedSent) : 0.0f;
            String newText = com.opera.max.shared.utils.Strings.formatPercent(savingsRatio);
            // Comparing the formatted text skips setText when a small change in the ratio rounds
            // to the same percent.
            if (!com.opera.max.shared.utils.Strings.equal(savingsText, newText)) {
                savingsText = newText;
                dataSavedView.setText(newText);
            }

            updateStat(StatType.Total, bytesFor(httpData, StatType.Total));

            // The ads and images counts each come from one request counter and are written only
            // when they change.
            long ads = httpData.getValue(15);
            if (shownAds != ads) {
                shownAds = ads;
                adsBlockedView.setText(com.opera.max.shared.utils.Strings.formatNumber(ads));
            }

            long images = httpData.getValue(16);
            if (shownImages != images) {
                shownImages = images;
                imagesRemovedView.setText(com.opera.max.shared.utils.Strings.formatNumber(images));
            }
        }
    }

    @Override
    public void onShow() {
        // The visible flag lets the date receiver decide whether newly opened queries should be
        // activated.
        visible = true;
        setStatsVisible(true);
    }

    @Override
    public void onHide() {
        visible = false;
        setStatsVisible(false);
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers and closes both queries; the receivers were registered in
        // onRefresh.
        dateReceiver.unregister();
        webAppReceiver.unregister();

        releaseStats();
    }

    /**
     * Closes any open queries first, so only one pair stays open; with no settings, the stats key
     * is null.
     */
    protected void loadStats() {
        releaseStats();

        // The key comes from the settings id at the time of this call, so later settings changes
        // do not change the queries until loadStats runs again.
        String statName = (webAppSettings != null) ? com.opera.max.shared.webapp.WebAppIds.toStatsKey(webAppSettings.id) : null;

        savedStats = WebAppStats.getInstance(getContext()).querySavings(statName, dayStart, dayEnd,
                7, new WebAppStats.SavingsListener() {
            @Override
            public void onChanged() {
                refreshStats();
            }
        });

        requestStats = WebAppStats.getInstance(getContext()).queryRequests(statName, dayStart, dayEnd,
                7, new WebAppStats.RequestsListener() {
            @Override
            public void onChanged() {
                refreshStats();
            }
        });
    }

    @Override
    public void onRefresh(Object refreshReason) {
        // updateDate must run before loadStats, because the queries are opened with the dayStart
        // and dayEnd it sets.
        webAppReceiver.register(getContext());
        dateReceiver.register(getContext());
        updateColors();
        updateDate();
        // loadStats does not call setActive; the new queries get their active state from the next
        // onShow or onHide.
        loadStats();
    }

    /**
     * Nulls each query after closing it, so later calls and the null checks elsewhere see no
     * query.
     */
    protected void releaseStats() {
        if (savedStats != null) {
            savedStats.close();
            savedStats = null;
        }
        if (requestStats != null) {
            requestStats.close();
            requestStats = null;
        }
    }

    /**
     * Recomputes from the open queries before returning; without a savings query it returns 0, and
     * without a request query refreshStats does nothing and the last computed ratio is returned.
     */
    public float getSavingsRatio() {
        if (savedStats != null) {
            refreshStats();
            return savingsRatio;
        }
        return 0f;
    }

    /**
     * Passes the visibility on to each query and, only when showing, refreshes once if either
     * query reports it needs a refresh; hiding never refreshes.
     */
    protected void setStatsVisible(boolean visible) {
        boolean needsUpdate = false;
        if (savedStats != null) {
            savedStats.setActive(visible);
            needsUpdate |= (visible && savedStats.needsRefresh());

        }
        if (requestStats != null) {
            requestStats.setActive(visible);
            needsUpdate |= (visible && requestStats.needsRefresh());
        }

        if (needsUpdate) {
            refreshStats();
        }
    }

    /**
     * Applies a settings broadcast only when its id matches the current web app, so broadcasts are
     * ignored until setWebAppSettings has given this row settings.
     */
    private class WebAppReceiver extends com.opera.max.shared.utils.BroadcastListener {
        void register(Context context) {
            register(context, WebAppSettings.getChangeBroadcast(context));
        }

        @Override
        protected void onBroadcast(Context context, Intent intent) {
            WebAppSettings settings = WebAppSettings.fromIntent(intent);
            if (settings != null && webAppSettings != null && com.opera.max.shared.utils.Strings.equal(settings.id, webAppSettings.id)) {
                webAppSettings = settings;
                updateColors();
            }
        }
    }

    /**
     * On a date change, moves the window to the new day and replaces both queries, then activates
     * them at once if the row is showing.
     */
    private class DateChangeReceiver extends com.opera.max.shared.utils.BroadcastListener {
        void register(Context context) {
            register(context, Intent.ACTION_DATE_CHANGED);
        }

        @Override
        protected void onBroadcast(Context context, Intent intent) {
            updateDate();

            loadStats();

            if (visible) {
                setStatsVisible(true);
            }
        }
    }

    /**
     * Replaces the settings and recolours only when the new settings differ according to sameAs;
     * the stats queries keep their old key until loadStats runs again.
     */
    public void setWebAppSettings(WebAppSettings settings) {
        if (webAppSettings == null || !webAppSettings.sameAs(settings)) {
            webAppSettings = settings;
            updateColors();
        }
    }
}
