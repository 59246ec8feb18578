/*
 * Fills the stats lines of four optional menu items from two service queries that cover the
 * current day. A bytes summary drives the saved-percentage line, and a counters query drives the
 * request, ad and image lines. onStart registers a date-change receiver, computes the day range
 * and opens both queries, while onResume and onPause switch the queries' visibility. Each query
 * result calls back into updateStats, a date change reopens the queries for the new day, and
 * onDestroy unregisters the receiver and closes them. Counts last written are cached so an
 * unchanged value does not rewrite its item.
 */
package com.opera.max.webview;

import android.content.Context;
import android.content.Intent;

import com.opera.max.shared.ui.SmartMenuEx;

import app.ui.BitUtils;
import app.ui.ReceiverHelper;
import app.ui.StringUtils;
import res.Strings;
import device.DeviceInfo;
import device.UrlUtils;
import lifecycle.MenuLifecycle;
import stats.TrafficStats2;
import stats.UsageSummary;

public class FeatureMenuPresenter implements MenuLifecycle {
    /**
     * Receiver for the system date change: registered in onStart, unregistered in onDestroy, it
     * moves both queries to the new day.
     */
    private final DateChangeReceiver statsDatabase = new DateChangeReceiver();
    private final FeatureMenuItem adsItem;
    private final FeatureMenuItem trackerItem;
    private final FeatureMenuItem imagesItem;
    private final FeatureMenuItem requestsItem;
    private final Context context;
    /**
     * Handle whose value is a UsageSummary of saved and remaining bytes; it is null before onStart
     * and after closeQueries, which makes updateStats return early.
     */
    private ModesServiceManager.StatsHandle dailyQuery;
    /**
     * Handle whose value is a TrafficStats2 of per-action counts; it and dailyQuery must both be
     * open and hold values before any item changes.
     */
    private ModesServiceManager.CountHandle summaryQuery;
    /**
     * Share of bytes saved, from 0 to 1, recomputed on every update.
     */
    private float ratio;
    /**
     * Set by onResume and cleared by onPause; the date receiver reads it to decide whether the
     * reopened queries are made visible.
     */
    private boolean resumed;
    private String deviceId;
    /**
     * Until resetDayRange runs, the range starts at zero and spans Long.MAX_VALUE, but queries are
     * only opened after a reset.
     */
    private long dayStart = 0L;
    private long dayLength = Long.MAX_VALUE;
    /**
     * Starting at -1 makes the first update differ from any non-negative count, so each item is
     * written once, including a 0 that clears its text.
     */
    private long lastAds = -1L;
    private long lastImages = -1L;
    private long lastTracked = -1L;
    private StatsType lastType;

    /**
     * Entry points for the query callback objects; both just run updateStats.
     */
    public static void onTrackerCallback(FeatureMenuPresenter presenter) {
        presenter.updateStats();
    }

    public static void onRequestCallback(FeatureMenuPresenter presenter) {
        presenter.updateStats();
    }

    FeatureMenuPresenter(Context context,
                         SmartMenuEx menu,
                         FeatureMenuItem trackerItem,
                         FeatureMenuItem adsItem,
                         FeatureMenuItem imagesItem,
                         FeatureMenuItem requestsItem) {
        this.context = context;
        this.trackerItem = trackerItem;
        this.adsItem = adsItem;
        this.imagesItem = imagesItem;
        this.requestsItem = requestsItem;
        // One listener is shared by every non-null item, so clicking any of them dismisses the
        // same menu; null items are allowed and are skipped here and in every later update.
        FeatureMenuItem.Listener listener = new SmartMenuListener(menu);
        if (trackerItem != null) {
            trackerItem.setListener(listener);
        }
        if (adsItem != null) {
            adsItem.setListener(listener);
        }
        if (imagesItem != null) {
            imagesItem.setListener(listener);
        }
        if (requestsItem != null) {
            requestsItem.setListener(listener);
        }
    }

    /**
     * Adds up counters for a category: Tracker is counters 1 and 5, Http is 3, Tls is 11, and
     * Total is the sum of those three categories. Null stats or type give 0. Example: counts 1=4,
     * 5=2, 3=10, 11=7 give Total 4+2+10+7 = 23.
     */
    private static long sumStats(TrafficStats2 stats, StatsType type) {
        if (stats != null && type != null) {
            switch (type) {
                case Tracker:
                    return stats.getCount(1) + stats.getCount(5);
                case Http:
                    return stats.getCount(3);
                case Tls:
                    return stats.getCount(11);
                case Total:
                    return sumStats(stats, StatsType.Tracker) + sumStats(stats, StatsType.Http) + sumStats(stats, StatsType.Tls);
                default:
                    return 0L;
            }
        }

        return 0L;
    }

    /**
     * Runs only when both handles exist and both have delivered values; otherwise it returns
     * without touching any item.
     */
    private void updateStats() {
        if (this.dailyQuery != null && this.summaryQuery != null) {
            UsageSummary usageSummary = this.dailyQuery.getValue();
            TrafficStats2 trafficStats = this.summaryQuery.getValue();
            if (usageSummary == null || trafficStats == null) {
                return;
            }

            long savedBytes = usageSummary.getSavedBytes();
            long totalBytes = savedBytes + usageSummary.getRemainingBytes();
            // A zero total gives 0 instead of dividing by zero. Example: 300 saved and 700
            // remaining bytes give 300/1000 = 0.3.
            this.ratio = totalBytes > 0L ? (float) savedBytes / (float) totalBytes : 0.0F;
            FeatureMenuItem trackerItem = this.trackerItem;
            if (trackerItem != null) {
                // Ratios under 1% clear the line with null; for example 5 saved of 1000 gives
                // 0.005 and no text. This line is rewritten on every update, unlike the cached
                // counts below.
                String statsText = this.ratio >= 0.01F ? this.context.getString(Strings.PERCENT_STAT, StringUtils.formatPercent(this.ratio)) : null;
                trackerItem.setStats(statsText);
            }

            long totalRequests = sumStats(trafficStats, StatsType.Total);
            this.updateRequests(StatsType.Total, totalRequests);
            long adsCount = trafficStats.getCount(15);
            // Only a changed count reaches the item, and a count of 0 sets null text.
            if (this.lastAds != adsCount) {
                this.lastAds = adsCount;
                if (this.adsItem != null) {
                    CharSequence adsStatText = adsCount > 0L ? StringUtils.buildStatsText(this.context, StringUtils.FormatStyle.AdsBlocked, BitUtils.formatCount(adsCount), StringUtils.formatCount(adsCount)) : null;
                    this.adsItem.setStats(adsStatText != null ? adsStatText.toString() : null);
                }
            }

            long imagesCount = trafficStats.getCount(16);
            // Same caching as the ads line, on counter 16.
            if (this.lastImages != imagesCount) {
                this.lastImages = imagesCount;
                if (this.imagesItem != null) {
                    CharSequence imagesStatsText = imagesCount > 0L ? StringUtils.buildStatsText(this.context, StringUtils.FormatStyle.ImagesBlocked, BitUtils.formatCount(imagesCount), StringUtils.formatCount(imagesCount)) : null;
                    this.imagesItem.setStats(imagesStatsText != null ? imagesStatsText.toString() : null);
                }
            }

        }
    }

    /**
     * Shows or hides both queries together. A refresh is attempted only when becoming visible and
     * at least one handle already holds a value; updateStats still returns early unless both do.
     */
    private void setMenuVisible(boolean visible) {
        boolean doUpdate = false;
        if (this.dailyQuery != null) {
            this.dailyQuery.setVisible(visible);
            if (visible && this.dailyQuery.hasValue()) {
                doUpdate = true;
            }
        }

        if (this.summaryQuery != null) {
            this.summaryQuery.setVisible(visible);
            if (visible && this.summaryQuery.hasValue()) {
                doUpdate = true;
            }
        }

        if (doUpdate) {
            this.updateStats();
        }

    }

    /**
     * Writes the requests line only when the total differs from the last one written, so repeated
     * callbacks with the same total change nothing; a total of 0 clears the line.
     */
    private void updateRequests(StatsType type, long requests) {
        if (this.lastTracked != requests) {
            this.lastTracked = requests;
            if (this.requestsItem != null) {
                CharSequence formatText = requests > 0L ? StringUtils.buildStatsText(this.context, StringUtils.FormatStyle.RequestsProtected, BitUtils.formatCount(requests), StringUtils.formatCount(requests)) : null;
                this.requestsItem.setStats(formatText != null ? formatText.toString() : null);
            }
        }

        if (this.lastType != type) {
            this.lastType = type;
        }
    }

    /**
     * Example: at 90,000,000 ms the remainder is 3,600,000, so the day starts at 86,400,000 and
     * spans one 86,400,000 ms day.
     */
    private void resetDayRange() {
        // Start of the current day in UTC
        long currentTimeMillis = System.currentTimeMillis();
        this.dayStart = currentTimeMillis - currentTimeMillis % 86400000L;
        this.dayLength = 86400000L;
    }

    /**
     * Nulling each handle after close prevents a second close and makes updateStats and
     * setMenuVisible skip the old queries.
     */
    protected void closeQueries() {
        if (this.dailyQuery != null) {
            this.dailyQuery.close();
            this.dailyQuery = null;
        }

        if (this.summaryQuery != null) {
            this.summaryQuery.close();
            this.summaryQuery = null;
        }

    }

    /**
     * Closing first keeps at most one pair of handles open when a date change reopens them. Both
     * handles read the encoded deviceId and the current day range, so a later setDeviceId takes
     * effect only on the next open. New handles are not made visible here; onResume or the date
     * receiver does that.
     */
    protected void openQueries() {
        this.closeQueries();
        this.dailyQuery = ModesServiceManager.getInstance(this.context).createStatsHandle(this.deviceId, this.dayStart, this.dayLength, 7, new TotalStatsCallback(this));
        this.summaryQuery = ModesServiceManager.getInstance(this.context).createCountHandle(this.deviceId, this.dayStart, this.dayLength, 7, new RequestStatsCallback(this));
    }

    @Override
    public void onStart(Object data) {
        // Order matters: the day range must be computed before openQueries reads it.
        this.statsDatabase.register(this.context);
        this.resetDayRange();
        this.openQueries();
    }

    /**
     * Stores the id URL-encoded by UrlUtils.encodeValue; deviceInfo must not be null, since its
     * field is read directly.
     */
    void setDeviceId(DeviceInfo deviceInfo) {
        this.deviceId = UrlUtils.encodeValue(deviceInfo.deviceId);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the queries close, so no later date change reopens
        // them.
        this.statsDatabase.unregister();
        this.closeQueries();
    }

    @Override
    public void onPause() {
        this.resumed = false;
        this.setMenuVisible(false);
    }

    @Override
    public void onResume() {
        this.resumed = true;
        this.setMenuVisible(true);
    }

    private enum StatsType {
        Tracker, Http, Tls, Total
    }

    /**
     * On each system date change it recomputes the day and reopens both queries for it. If the
     * presenter is resumed, it also makes them visible and refreshes from any values they already
     * hold.
     */
    private class DateChangeReceiver extends ReceiverHelper {
        void register(Context context) {
            this.registerAction(context, "android.intent.action.DATE_CHANGED", true);
        }

        @Override
        protected void onReceive(Context context, Intent intent) {
            FeatureMenuPresenter.this.resetDayRange();
            FeatureMenuPresenter.this.openQueries();
            if (FeatureMenuPresenter.this.resumed) {
                FeatureMenuPresenter.this.setMenuVisible(true);
            }

        }
    }
}
