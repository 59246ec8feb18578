/*
 * Lists the apps that used traffic in one time span on the carriers of one data mode, one inflated
 * row per app, with the largest user on top. Data flows from WebUsageManager.loadHistory into a
 * UidTracker, and the tracker's notifier triggers bindRows on the UI thread. Loading only happens
 * while shown is true, and handleLifecycle is what sets that flag. So setters called before SHOW
 * just store their values, and the first SHOW loads the data. Each reload releases the previous
 * tracker, so at most one tracker is held at a time.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import app.ui.ChartFormatter;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.List;

/**
 * The apps that used data in a time span on one kind of network, the largest first. A row opens
 * the app's details. The data is loaded while the card is shown, and follows new traffic.
 */
public class AppsUsageCard extends LinearLayout {
    /**
     * Default mode until setDataMode is called; its carriers become the usage filter in reload.
     */
    private DataMode dataMode = DataMode.Mobile;
    private TimeSpan timeSpan;
    /**
     * Optional. It is registered with TimeManager only while the card is shown and a listener was
     * given.
     */
    private TimeManager.TimeChangeListener clockListener;
    private AppIconCache iconsCache;
    private StatsDisplayUtils.DisplayVariant displayVariant = StatsDisplayUtils.DisplayVariant.SAVINGS;
    private StatsDisplayUtils.DisplayFormat displayFormat = StatsDisplayUtils.DisplayFormat.BYTES;
    /**
     * Current usage query. Null when hidden, before the first load, or after reset.
     */
    private WebUsage.UidTracker tracker;
    /**
     * Gate for reload and registerClockListener. It is set by SHOW and cleared by HIDE and REMOVE.
     */
    private boolean shown;

    /**
     * Notices can arrive from a replaced tracker. post runs the check on the UI thread, and the
     * identity test drops notices from any tracker other than the current one.
     */
    private final WebUsage.Notifier notifier = new WebUsage.Notifier() {
        @Override
        public void fire(WebUsage.TrackerBase updated) {
            post(() -> {
                if (updated == tracker) {
                    bindRows();
                }
            });
        }
    };

    public AppsUsageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Triggers a new query with the mode's carriers, but only while shown.
     */
    public void setDataMode(DataMode mode) {
        dataMode = mode;
        reload();
    }

    public void setIconsCache(AppIconCache cache) {
        iconsCache = cache;
    }

    /**
     * clockListener, when given, hears of clock changes while the card is shown; the owner passes
     * it for a span that contains now, which a date change moves.
     */
    public void setTimeSpan(TimeSpan span, TimeManager.TimeChangeListener clockListener) {
        // The old listener is removed first so that it never stays registered after being
        // replaced.
        unregisterClockListener();
        timeSpan = span;
        this.clockListener = clockListener;
        registerClockListener();
        reload();
    }

    public void setDisplay(StatsDisplayUtils.DisplayVariant variant, StatsDisplayUtils.DisplayFormat format) {
        displayVariant = variant;
        displayFormat = format;
        // Rebinds from the data already loaded; no new query is made.
        bindRows();
    }

    public StatsDisplayUtils.DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    /** Drops the loaded data and, while the card is shown, loads it again. */
    public void reset() {
        releaseTracker();
        removeAllViews();
        reload();
    }

    public void handleLifecycle(VisibilityListener.Action action) {
        switch (action) {
            // Registers the clock listener and queries afresh each time the card is shown.
            case SHOW:
                shown = true;
                registerClockListener();
                reload();
                break;
            // Hiding keeps the rows on screen but releases the tracker, so later usage changes
            // don't update them until the next SHOW.
            case HIDE:
                shown = false;
                unregisterClockListener();
                releaseTracker();
                break;
            case REMOVE:
                shown = false;
                unregisterClockListener();
                // shown is already false here, so the reload inside reset returns without loading.
                reset();
                break;
        }
    }

    private void registerClockListener() {
        if (shown && clockListener != null) {
            TimeManager.getInstance().addListener(clockListener);
        }
    }

    private void unregisterClockListener() {
        // Runs whether or not the card is shown, so it may remove a listener that was never added.
        if (clockListener != null) {
            TimeManager.getInstance().removeListener(clockListener);
        }
    }

    private void releaseTracker() {
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
    }

    private void reload() {
        // Without a span there is nothing to query. When hidden, the query waits for SHOW.
        if (!shown || timeSpan == null) {
            return;
        }
        releaseTracker();
        tracker = WebUsageManager.getInstance(getContext()).loadHistory(timeSpan,
                WebUsage.UsageFilter.forCarriers(dataMode.getCarriers()), notifier);
        // Active, the tracker tells the notifier when its query answers and when usage grows.
        tracker.setActive(true);
        bindRows();
    }

    private void bindRows() {
        // Rows are rebuilt from scratch on every call. With no tracker the card is left empty.
        removeAllViews();
        if (tracker == null) {
            return;
        }
        List<WebUsage.UidCounter> counters = tracker.listAll();
        // Sorts the list in place by total, largest first.
        counters.sort((a, b) -> Long.compare(b.getTotal(), a.getTotal()));
        long total = 0;
        for (WebUsage.UidCounter counter : counters) {
            total += counter.getTotal();
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        AppManager appManager = AppManager.getInstance(getContext());
        for (WebUsage.UidCounter counter : counters) {
            // Apps with no traffic get no row. Any row that is shown has a positive total, so
            // total is positive and the percentage never divides by zero. Example: totals 300 and
            // 100 give 75% and 25%.
            if (counter.getTotal() <= 0) {
                continue;
            }
            View row = inflater.inflate(R.layout.apps_usage_card_item, this, false);
            int uid = counter.getUid();
            AppManager.AppInfo app = appManager.getAppByUid(uid);
            ((TextView) row.findViewById(R.id.app_name)).setText(app != null ? app.getLabel() : String.valueOf(uid));
            if (iconsCache != null) {
                ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(iconsCache.getIcon(uid));
            }
            ((TextView) row.findViewById(R.id.app_usage)).setText(displayFormat.isBytes()
                    ? ChartFormatter.formatBytes(counter.getTotal())
                    : Math.round(100.0 * counter.getTotal() / total) + "%");
            // Only apps known to AppManager open details on click. timeSpan is read when the click
            // happens, so it uses the span current at that moment.
            if (app != null) {
                int appId = app.getId();
                row.setOnClickListener(v -> AppDetailsActivity.launch(getContext(), dataMode, displayVariant,
                        displayFormat, appId, timeSpan.getStart(), false));
            }
            addView(row);
        }
    }
}
