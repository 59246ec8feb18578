/*
 * Shows at most three per-app usage counters for the current data mode, after dropping small
 * totals and apps without privacy enabled. setHost starts a history query whose notifier fills the
 * adapter, and each adapter change shows or hides the card against a minimum row count. onPause
 * and onResume switch the query's active flag, and onResume repopulates only when the query is
 * dirty. Those two methods use the query directly, so setHost has to run first. Two static
 * descriptors decide placement on the dashboard and in reports, reading per-mode flags in
 * AppSettings that a background scan sets to true once any app reaches 1 MB.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.listeners.DelayedClickListener;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.AppsUsageActivity;
import com.opera.max.ui.dashboard.FixedElemCountListView;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.WebAppComparator;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.opera.max.global.R;

public class TopSaversCard extends FrameLayout implements CardHost {
    /**
     * Filled by populateList; each change it reports reruns updateVisibility.
     */
    private TimelineBarsAdapter m_adapter;
    /**
     * Null until setHost and after cancelQuery; the old query is always released before it is
     * replaced.
     */
    private WebUsage.UidTracker m_usageQuery;
    private DataMode m_dataMode = DataMode.Both;
    /**
     * Set once at construction, so later reloads from setDataMode reuse the same start.
     */
    private long m_rangeStart;
    /**
     * Sized for three entries, matching the list's row limit; released in onDestroy.
     */
    private AppIconCache m_topAppsSource;
    /**
     * The card is hidden while the adapter has fewer rows than this; the default of 0 keeps it
     * visible.
     */
    private int m_minListSize = 0;

    @Keep
    public TopSaversCard(Context context) {
        super(context);
        initView();
    }

    public TopSaversCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Releases and then nulls the query, so a second call does nothing.
     */
    private void cancelQuery() {
        if (m_usageQuery != null) {
            m_usageQuery.release();
            m_usageQuery = null;
        }
    }

    private void reloadData() {
        cancelQuery();

        // The length is Long.MAX_VALUE minus the start, so start plus length ends exactly at
        // Long.MAX_VALUE without overflow. For example, a start of 1000 gives a length of
        // MAX-1000.
        TimeSpan timeSpan = new TimeSpan(m_rangeStart, Long.MAX_VALUE - m_rangeStart);
        WebUsageManager webManager = WebUsageManager.getInstance(getContext());
        WebUsage.UsageFilter filter = WebUsage.UsageFilter.forCarriers(m_dataMode.getCarriers());

        // Each time the tracker fires, the list is rebuilt from the query's current counters.
        m_usageQuery = webManager.loadHistory(timeSpan, filter, new WebUsage.Notifier() {
            @Override
            public void fire(WebUsage.TrackerBase tracker) {
                populateList();
            }
        });
    }

    /**
     * Takes the earlier of the install time and the data counter start, ignoring a counter of 0 or
     * less, then rounds down to the start of that day. For example, an install on day 10 and a
     * counter on day 8 give the start of day 8.
     */
    private static long computeRangeStart(Context context) {
        AppSettings appSettings = AppSettings.getInstance(context);
        long firstInstall = appSettings.getFirstInstall();
        long dataUsageStart = WebUsageManager.getInstance(context).getDataCounter();
        if (dataUsageStart > 0) {
            firstInstall = Math.min(firstInstall, dataUsageStart);
        }
        return TimeSpan.startOfDay(firstInstall);
    }

    /**
     * Any mode other than Mobile or Wifi reads the Both flag.
     */
    private static boolean hasSavings(Context context, DataMode dataMode) {
        if (dataMode == DataMode.Mobile) {
            return AppSettings.getInstance(context).topSaversHasMobile.getValue();
        } else if (dataMode == DataMode.Wifi) {
            return AppSettings.getInstance(context).topSaversHasWifi.getValue();
        } else {
            return AppSettings.getInstance(context).topSaversHasBoth.getValue();
        }
    }

    private static void updateSavingsHint(Context context, DataMode dataMode) {
        // Only the application context is captured by the background task, so the caller's context
        // is not retained.
        final Context appContext = context.getApplicationContext();
        // The shown code only ever sets these flags to true, so scanning stops for a mode after
        // its first success.
        if (hasSavings(appContext, dataMode))
            return;

        WebUsageManager webManager = WebUsageManager.getInstance(appContext);
        final WebUsage.UsageFilter filter = WebUsage.UsageFilter.forCarriers(dataMode.getCarriers());
        final WebUsageManager webUsageManager = webManager;
        final DataMode dataMode1 = dataMode;
        // Scan the usage in the background and remember whether any app saved at least 1 MB
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on AsyncTask's thread pool rather than the default serial executor, and
                // repeats the range computation for the span.
                long rangeStart = computeRangeStart(appContext);
                TimeSpan timeSpan = new TimeSpan(rangeStart, Long.MAX_VALUE - rangeStart);

                // No notifier is passed; counters are read immediately and the query is released
                // before the loop.
                WebUsage.UidTracker usageQuery = webUsageManager.loadHistory(timeSpan, filter, null);

                List<WebUsage.UidCounter> list = usageQuery.listCounters(false);
                usageQuery.release();
                for (WebUsage.UidCounter uidCounter : list) {
                    // The threshold is 1024 * 1024 = 1,048,576. The first counter that reaches it
                    // sets the flag for the scanned mode and ends the loop.
                    if (uidCounter.getTotal() >= 1024 * 1024) {
                        if (dataMode1 == DataMode.Mobile) {
                            AppSettings.getInstance(appContext).topSaversHasMobile.setValue(true);
                        } else if (dataMode1 == DataMode.Wifi) {
                            AppSettings.getInstance(appContext).topSaversHasWifi.setValue(true);
                        } else {
                            AppSettings.getInstance(appContext).topSaversHasBoth.setValue(true);
                        }
                        break;
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {
        // Inflates the layout directly into this frame, because attachToRoot is true.
        LayoutInflater.from(getContext()).inflate(R.layout.card_top_savers, this, true);

        View showMoreBtn = findViewById(R.id.details_button);
        showMoreBtn.setOnClickListener(new DelayedClickListener(new TopSaversCardClickListener(this)));

        m_rangeStart = computeRangeStart(getContext());

        m_topAppsSource = new AppIconCache(getContext(), 3);
        m_adapter = new TimelineBarsAdapter(getContext(), m_topAppsSource, m_dataMode);
        FixedElemCountListView topAppsListView = (FixedElemCountListView) findViewById(R.id.top_apps_list);
        // Three rows, matching the icon cache size.
        topAppsListView.setMaxElemCount(3);
        topAppsListView.setAdapter(m_adapter);
        topAppsListView.setScrollEnabled(false);

        m_adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateVisibility();
            }
        });

        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.TOP_SAVERS_CARD);
    }

    private void openAppsUsage() {
        AppsUsageActivity.startTopSavings(getContext(), m_dataMode);
        Analytics.sendEvent(AnalyticsEvent.CARD_TOP_SAVERS_SEE_MORE_CLICKED);
    }

    public static void seeMoreClicked(TopSaversCard card) {
        card.openAppsUsage();
    }

    private void postDelayedRefresh(View view) {
        // Defers a TopSaversCardRunnable by 250 ms on this view's message queue.
        postDelayed(new TopSaversCardRunnable(this), 250L);
    }

    public static void refreshFromClick(TopSaversCard card, View view) {
        card.postDelayedRefresh(view);
    }

    private void populateList() {
        // After sorting, the loop cuts the list at the first counter below 1 MB, dropping
        // everything after it. For example, totals of 5 MB, 2 MB, 0.5 MB and 3 MB keep only the
        // first two.
        List<WebUsage.UidCounter> list = m_usageQuery.listCounters(false);
        Collections.sort(list, new WebAppComparator(getContext(), WebAppComparator.SortMode.BY_FREE));

        // Filter out small usage apps
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getTotal() < 1024 * 1024) {
                // subList returns a view, so the removals that follow write through to the backing
                // list.
                list = list.subList(0, i);
                break;
            }
        }

        // Keep only protected apps
        AppManager appManager = AppManager.getInstance(getContext());
        // Drops counters whose uid AppManager doesn't know, as well as apps without privacy
        // enabled.
        Iterator<WebUsage.UidCounter> iterator = list.iterator();
        while (iterator.hasNext()) {
            WebUsage.UidCounter counter = iterator.next();
            AppManager.AppInfo appInfo = appManager.getAppByUid(counter.getUid());
            if (appInfo == null || !appInfo.isPrivacyEnabled())
                iterator.remove();
        }

        m_adapter.setData(list, m_dataMode);
    }

    private void refreshQuery() {
        // Reactivates the query but rebuilds rows only when the query is dirty; otherwise the
        // adapter keeps its current rows.
        m_usageQuery.setActive(true);
        if (m_usageQuery.isDirty()) {
            populateList();
        }
    }

    private void updateVisibility() {
        if (m_adapter != null) {
            // For example, with a minimum of 2 and one row, the card is set to GONE.
            if (m_adapter.getCount() < m_minListSize) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setHost(Object host) {
        // The host argument is ignored; the call only restarts the query for the current data
        // mode.
        reloadData();
    }

    @Override
    public void onDestroy() {
        cancelQuery();
        // The icon cache is nulled after release, so the card is not meant to be reused after
        // this.
        m_topAppsSource.release();
        m_topAppsSource = null;
    }

    @Override
    public void onPause() {
        m_usageQuery.setActive(false);
    }

    @Override
    public void onResume() {
        refreshQuery();
    }

    public void setDataMode(DataMode dataMode) {
        m_dataMode = dataMode;

        // Before setHost the query is null, so only the mode is stored. Otherwise the old query's
        // active flag is read before reloadData releases it, and the new query is reactivated to
        // match.
        if (m_usageQuery != null) {
            boolean active = m_usageQuery.isActive();
            reloadData();
            if (active) {
                m_usageQuery.setActive(true);
                if (m_usageQuery.isDirty()) {
                    populateList();
                }
            }
        }
    }

    public void setMinListSize(int minListSize) {
        m_minListSize = minListSize;
        updateVisibility();
    }

    /**
     * Priority is 0 only when savings are available and the mode's flag is set, and -1 otherwise.
     * isAvailable returns true only when savings are available and the flag is still unset. For
     * example, savingsAvailable true with the flag false gives available true and priority -1.
     */
    public static CardRegistry.CardItem savingsCardType = new CardRegistry.CardRuleBase(TopSaversCard.class) {
        @Override
        public void bind(View view, CardRegistry.CardState state) {
            TopSaversCard topSaversCard = (TopSaversCard) view;
            topSaversCard.setDataMode(state.dataMode);
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext context2) {
            if (state.savingsAvailable && hasSavings(context, state.dataMode)) {
                return 0;
            }
            return -1;
        }

        @Override
        public boolean isAvailable(Context context, CardRegistry.CardState state) {
            if (state.savingsAvailable) {
                // Each call starts a background scan until the flag for this mode is set.
                updateSavingsHint(context, state.dataMode);

                if (!hasSavings(context, state.dataMode))
                    return true;
            }

            return false;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }
    };

    /**
     * The report period is used as the data mode. Weight is 0 without the flag or for an empty
     * report, 0.25 for low-priority or highlight reports, and 0.5 otherwise.
     */
    public static CardFactory.CardProvider savingsReportType = new CardFactory.BaseCardProvider(TopSaversCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            if (!hasSavings(context, params.period))
                return 0.0f;

            if (params.isEmptyReport())
                return 0.0f;

            if (params.isLowPriority() || params.isHighlight())
                return 0.25f;

            return 0.5f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            TopSaversCard topSaversCard = (TopSaversCard) view;
            topSaversCard.setDataMode(params.period);
        }

        @Override
        public void prepare(Context context, ReportActivity.ReportParams params) {
            // Starts the scan so that later weight checks can see the flag.
            updateSavingsHint(context, params.period);
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
            // Highlight and celebration reports also exclude Hurray; every other report excludes
            // only SavingsReport.
            if (params.isHighlight() || params.isCelebration()) {
                return Arrays.asList(CardFactory.CardId.Hurray, CardFactory.CardId.SavingsReport);
            }
            return Collections.singletonList(CardFactory.CardId.SavingsReport);
        }
    };

}
