/*
 * Lists apps ranked by one privacy traffic category, chosen by the mode, data mode and time span
 * passed in the launch intent. startForType and start build that intent, and onCreate turns the
 * mode into a sort key and a traffic filter, then opens a live stats request whose expiry handler
 * re-sorts the list. The lifecycle methods gate that request: onResume activates it and refreshes,
 * onPause deactivates it, and onDestroy stops it and releases the icon cache. Tapping an app runs
 * a background per-app load whose totals open a risk dialog, with at most one such load counted as
 * current.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.PrivacyStatsItemClickListener;

import res.Colors;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import app.ui.ActivityUtils;

import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.ui.v2.cards.PrivacyStatsAdapter;
import com.opera.max.ui.v2.dialogs.StealthAppRiskDialog;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.IntResult;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.AppManager;
import com.opera.max.web.WebConnectionManager;

import java.util.Collections;
import java.util.List;

public final class PrivacyStatsActivity extends BaseActivity {
    /**
     * App icon cache created with size 25 in onCreate and released in onDestroy.
     */
    private AppIconCache pageCache;
    /**
     * Live request from requestBool; refreshStats reads it only while it is active and scheduled,
     * and it is nulled after stop in onDestroy.
     */
    private UidTrafficStore requestStats;
    /**
     * Time span from the intent, unbounded by default; used by both the list request and each
     * per-app load.
     */
    private TimeSpan filter;
    /**
     * Orders rows by the mode's sort key, highest first.
     */
    private UidTrafficStore.UidStatsComparator sortOrder;
    private ProgressBar loadingBar;
    private PrivacyStatsAdapter.Mode topType;
    /**
     * Data mode from the intent, Both by default; its carriers feed every traffic filter built
     * here.
     */
    private DataMode timeline;
    /**
     * Current per-app load, or null when none is pending; showRiskDialog clears it when a load
     * finishes.
     */
    private StatsLoadTask loadTask;
    private PrivacyStatsAdapter adapter;
    /**
     * Static entry point that lets a separate click listener reach the private click handler.
     */
    public static void forwardItemClick(PrivacyStatsActivity acr, AdapterView a, View v, int pos, long id) {
        acr.onItemClicked(a, v, pos, id);
    }

    /**
     * Builds a header card and appends it at full width to the header container, which is made
     * visible.
     */
    private void showHeader(int iconId, int iconColorId, int titleId, int msgId) {
        HeaderCard headerCard = new HeaderCard(this);
        headerCard.bind(iconId, iconColorId, titleId, msgId);
        LinearLayout mainLinearLayout = (LinearLayout)findViewById(Ids.header_container);
        mainLinearLayout.setVisibility(View.VISIBLE);
        mainLinearLayout.addView(headerCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every one of the four extras must be present and not -1, or no header is shown; startForType
     * passes -1 for TOP_PROTECTED and TOP_RISKY, so those modes get none.
     */
    private void readHeaderExtras() {
        int titleId = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_TITLE_ID", -1) : -1;
        if (titleId==-1) return;

        int messageId = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_MSG_ID", -1) : -1;
        if (messageId==-1) return;

        int iconId = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_ICON_ID", -1) : -1;
        if (iconId==-1) return;

        int iconColor = getIntent() != null ? getIntent().getIntExtra("EXTRA_HEADER_ICON_COLOR_ID", -1) : -1;
        if (iconColor==-1) return;

        showHeader(iconId, iconColor, titleId, messageId);
    }

    private void hideProgress() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Rows without a uid are ignored.
     */
    private void onItemClicked(AdapterView<PrivacyStatsAdapter> adapterView, View view, int position, long id) {
        int uid = adapter.getItem(position).uid;
        if (AppManager.isNoUid(uid))
            return;

        // A second tap on the app whose load is still running is dropped instead of restarting it.
        StatsLoadTask pending = this.loadTask;
        if (pending != null && pending.getUid() == uid)
            return;

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old app's dialog
        // never opens. It leaves the progress bar to the new load.
        if (this.loadTask != null)
            this.loadTask.cancel(true);

        this.loadTask = new StatsLoadTask(this, uid);
        // The thread pool executor keeps the new load from waiting behind a cancelled one still
        // finishing on AsyncTask's default serial executor.
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clearing loadTask lets the same app be tapped again; a null result opens no dialog.
     */
    private void showRiskDialog(int uid, SparseArray stats) {
        loadTask = null;
        if (stats != null)
            StealthAppRiskDialog.startWithStats(this, uid, this.topType.isProtectedMode(), this.timeline, this.filter, stats);
    }

    /**
     * Maps each mode to header title, message, icon and tint: protected and blocked modes use the
     * protected color, exposed modes the exposed color. TOP_PROTECTED and TOP_RISKY pass -1 for
     * all four, so readHeaderExtras shows no header; any other mode starts nothing.
     */
    public static void startForType(Context context, TimeSpan timeSpan, PrivacyStatsAdapter.Mode mode, DataMode dataMode, int titleIdOverride) {

        switch (mode) {
            case TOP_ALL_PROTECTED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_ALL_PROTECTED, dataMode, titleIdOverride, Strings.top_all_protected_header, Strings.top_all_protected_message, Drawables.ic_all_protected, Colors.protected_color);
                return;
            case TOP_AD_TRACKERS_BLOCKED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_AD_TRACKERS_BLOCKED, dataMode, titleIdOverride, Strings.top_ad_trackers_header, Strings.top_ad_trackers_blocked_message, Drawables.ic_ad_trackers, Colors.protected_color);
                return;
            case TOP_HTTP_PROTECTED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_HTTP_PROTECTED, dataMode, titleIdOverride, Strings.top_http_header, Strings.top_http_protected_message, Drawables.ic_http, Colors.protected_color);
                return;
            case TOP_DOMAIN_LEAKS_PREVENTED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_DOMAIN_LEAKS_PREVENTED, dataMode, titleIdOverride, Strings.top_domain_leaks_header, Strings.top_domain_leaks_prevented_message, Drawables.ic_domain_leaks, Colors.protected_color);
                return;
            case TOP_HTTPS_DNS_PROTECTED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_HTTPS_DNS_PROTECTED, dataMode, titleIdOverride, Strings.top_https_dns_header, Strings.top_domain_leaks_prevented_message, Drawables.ic_https_dns, Colors.protected_color);
                return;
            case TOP_ALL_EXPOSED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_ALL_EXPOSED, dataMode, titleIdOverride, Strings.top_all_exposed_header, Strings.top_all_exposed_message, Drawables.ic_all_exposed, Colors.exposed_color);
                return;
            case TOP_AD_TRACKERS_EXPOSED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_AD_TRACKERS_EXPOSED, dataMode, titleIdOverride, Strings.top_ad_trackers_header, Strings.top_ad_trackers_exposed_message, Drawables.ic_ad_trackers, Colors.exposed_color);
                return;
            case TOP_HTTP_EXPOSED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_HTTP_EXPOSED, dataMode, titleIdOverride, Strings.top_http_header, Strings.top_http_exposed_message, Drawables.ic_http, Colors.exposed_color);
                return;

            case TOP_DOMAIN_LEAKS_EXPOSED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_DOMAIN_LEAKS_EXPOSED, dataMode, titleIdOverride, Strings.top_domain_leaks_header, Strings.top_domain_leaks_exposed_message, Drawables.ic_domain_leaks, Colors.exposed_color);
                return;
            case TOP_HTTPS_DNS_EXPOSED:
                start(context, timeSpan, PrivacyStatsAdapter.Mode.TOP_HTTPS_DNS_EXPOSED, dataMode, titleIdOverride, Strings.top_https_dns_header, Strings.top_https_dns_exposed_message, Drawables.ic_https_dns, Colors.exposed_color);
                return;
            case TOP_PROTECTED:
            case TOP_RISKY:
                start(context, timeSpan, mode, dataMode, titleIdOverride, -1, -1, -1, -1);
                return;
            default:
                return;
        }
    }

    /**
     * Null time span, mode or data mode are left out of the intent, so onCreate falls back to
     * unbounded, TOP_PROTECTED and Both. The five int extras are always written, with -1 read back
     * as absent.
     */
    public static void start(Context context, TimeSpan timeSpan, PrivacyStatsAdapter.Mode mode, DataMode dataMode, int titleId, int headerTitleId, int headerMsgId, int headerIconId, int headerIconColorId) {
        Intent intent = new Intent(context, PrivacyStatsActivity.class);
        if (timeSpan != null)
            timeSpan.putInto(intent);

        if (mode != null)
            mode.putInto(intent);

        if (dataMode != null)
            dataMode.writeTo(intent);

        intent.putExtra("EXTRA_TITLE_ID", titleId);
        intent.putExtra("EXTRA_HEADER_TITLE_ID", headerTitleId);
        intent.putExtra("EXTRA_HEADER_MSG_ID", headerMsgId);
        intent.putExtra("EXTRA_HEADER_ICON_ID", headerIconId);
        intent.putExtra("EXTRA_HEADER_ICON_COLOR_ID", headerIconColorId);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    private void showProgress() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * No-op after onDestroy, where adapter is null, and while the request is inactive or
     * unscheduled; otherwise the rows are sorted with sortOrder before the adapter gets them.
     */
    private void refreshStats() {
        if (adapter != null && requestStats != null && requestStats.isActive() && requestStats.isScheduled()) {
            List stats = requestStats.getStatsList(false);
            Collections.sort(stats, sortOrder);
            adapter.setItems(stats);
        }
    }

    /**
     * The transition is overridden after super.finish so it applies to this exit.
     */
    public void finish() {
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(Layouts.activity_privacy_stats);
        loadingBar = findViewById(Ids.progress);
        pageCache = new AppIconCache(this, 25);
        // A missing mode opens the TOP_PROTECTED list.
        topType = PrivacyStatsAdapter.Mode.fromIntent(getIntent(), PrivacyStatsAdapter.Mode.TOP_PROTECTED);
        timeline = DataMode.fromIntent(getIntent(), DataMode.Both);
        filter = TimeSpan.fromIntent(getIntent(), TimeSpan.unbounded());

        UidTrafficStore.UidStatsComparator.SortKey sortKey;
        TrafficFilter trafficFilter;

        // Case order does not matter in a Java switch; the default branch covers TOP_RISKY and any
        // mode not listed, ranking by high-risk requests under the risky filter. For
        // TOP_HTTP_EXPOSED, for example, rows rank by medium-risk requests under forFilterQ.
        switch (topType) {
            default:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.HIGH_RISK_REQUESTS;
                trafficFilter = TrafficFilter.forRisky(timeline.getCarriers());
                break;
            case TOP_AD_TRACKERS_EXPOSED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.HIGH_RISK_REQUESTS;
                trafficFilter = TrafficFilter.forFilterU(timeline.getCarriers());
                break;
            case TOP_HTTP_EXPOSED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.MEDIUM_RISK_REQUESTS;
                trafficFilter = TrafficFilter.forFilterQ(timeline.getCarriers());
                break;
            case  TOP_DOMAIN_LEAKS_EXPOSED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.DOMAIN_UNPROTECTED_REQUESTS;
                trafficFilter = TrafficFilter.forSingletonThirteen(timeline.getCarriers());
                break;
            case TOP_HTTPS_DNS_EXPOSED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.NORMAL_REQUESTS;
                trafficFilter = TrafficFilter.forFilterH(timeline.getCarriers());
                break;
            case TOP_ALL_EXPOSED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.EXPOSED_REQUESTS;
                trafficFilter = TrafficFilter.forFilterI(timeline.getCarriers());
                break;
            case TOP_PROTECTED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.PROTECTED_REQUESTS;
                trafficFilter = TrafficFilter.forProtected(timeline.getCarriers());
                break;
            case TOP_ALL_PROTECTED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.PROTECTED_REQUESTS;
                trafficFilter = TrafficFilter.forFilterO(timeline.getCarriers());
                break;
            case TOP_AD_TRACKERS_BLOCKED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.HIGH_RISK_PROTECTED_REQUESTS;
                trafficFilter = TrafficFilter.forProtected(timeline.getCarriers());
                break;
            case TOP_HTTP_PROTECTED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.MEDIUM_RISK_PROTECTED_REQUESTS;
                trafficFilter = TrafficFilter.forFilterS(timeline.getCarriers());
                break;
            case TOP_DOMAIN_LEAKS_PREVENTED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.DOMAIN_PROTECTED_REQUESTS;
                trafficFilter = TrafficFilter.forSingletonFourteen(timeline.getCarriers());
                break;
            case TOP_HTTPS_DNS_PROTECTED:
                sortKey = UidTrafficStore.UidStatsComparator.SortKey.NORMAL_REQUESTS_PROTECTED;
                trafficFilter = TrafficFilter.forFilterP(timeline.getCarriers());
                break;
        }

        // Descending, so the app with the largest count for the key comes first.
        sortOrder = new UidTrafficStore.UidStatsComparator(sortKey, Clock.SortOrder.DESCENDING);
        // Each expiry of the request re-reads, re-sorts and rebinds the list through refreshStats.
        requestStats = WebConnectionManager.ensureInstance(this).requestBool(filter, trafficFilter, new HandlerQueue() {
            public void onExpired(TimedTask task) {
                PrivacyStatsActivity.this.refreshStats();
            }
        });

        adapter = new PrivacyStatsAdapter(this, pageCache, topType);
        FixedElemCountListView listView = (FixedElemCountListView)findViewById(Ids.app_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new PrivacyStatsItemClickListener(this));
        Toolbar toolbar = (Toolbar)findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With no title extra, or -1, a protected mode gets the protected title and every other
        // mode the risky title.
        int titleId = getIntent() != null ? getIntent().getIntExtra("EXTRA_TITLE_ID", -1) : -1;
        if (titleId == -1)
            titleId = topType.isProtectedMode() ? Strings.top_protected_title : Strings.top_risky_title;

        getSupportActionBar().setTitle(getResources().getString(titleId));
        readHeaderExtras();
    }

    /**
     * Nulling adapter turns any later refreshStats into a no-op, and cancelling the pending load
     * keeps a risk dialog from opening after destroy.
     */
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
        if (loadTask != null)
            loadTask.cancel(true);
        // The request is stopped before its reference is dropped so it no longer triggers
        // refreshes.
        if (requestStats != null) {
            requestStats.stop();
            requestStats = null;
        }

        if (pageCache != null) {
            pageCache.release();
            pageCache = null;
        }
    }

    /**
     * The toolbar's up arrow finishes the activity, so finish's transition override applies.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();
        // An inactive request makes refreshStats skip updates while the screen is paused.
        requestStats.setActive(false);
    }

    protected void onResume() {
        super.onResume();
        // Refreshes at once on return instead of waiting for the next expiry.
        requestStats.setActive(true);
        refreshStats();
    }

    /**
     * One-shot background load for a single uid. The progress bar is shown before the load and
     * hidden when it finishes, or when it is cancelled while still the current load.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, SparseArray> {
        /**
         * Used only to reach the connection manager in the background load.
         */
        private final Context context;
        /**
         * Compared by onItemClicked to drop repeat taps on the same app.
         */
        private final int uid;

        StatsLoadTask(Context context, int uid) {
            this.context = context;
            this.uid = uid;
        }

        /**
         * Runs on a worker thread: builds a filter for this one uid, makes a one-shot request with
         * no expiry handler, takes its totals and stops it before returning them.
         */
        protected SparseArray loadStats(Void... params) {
            TrafficFilter trafficFilter = TrafficFilter.createForType(uid, timeline.getCarriers());
            IntResult result = WebConnectionManager.ensureInstance(context).requestInt(filter, trafficFilter, null);
            SparseArray totals = result.takeTotals();
            result.stop();
            return totals;
        }

        public int getUid() {
            return uid;
        }

        /**
         * Runs on the main thread after a load that was not cancelled; the progress bar is hidden
         * before the dialog opens.
         */
        protected void onStatsLoaded(SparseArray stats) {
            hideProgress();
            showRiskDialog(uid, stats);
        }

        protected SparseArray doInBackground(Void... params) {
            return loadStats(params);
        }

        /**
         * When a newer load has replaced this one, loadTask already points at it and its progress
         * bar stays up; a load cancelled from onDestroy is still current and hides the bar.
         */
        protected void onCancelled() {
            if (PrivacyStatsActivity.this.loadTask == this)
                hideProgress();
        }

        protected void onPostExecute(SparseArray result) {
            onStatsLoaded(result);
        }

        /**
         * Runs on the main thread before the background work begins.
         */
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Card for the optional list header; bind fills icon, tint, title and message and hides the
     * card's primary button.
     */
    private static class HeaderCard extends BaseCard {
        public HeaderCard(Context context) {
            super(context);
        }

        public void bind(int iconId, int tintResId, int titleResId, int msgResId) {
            iconView.setImageResource(iconId);
            setIconTint(tintResId);
            titleView.setText(titleResId);
            messageView.setText(msgResId);
            primaryButton.setVisibility(View.GONE);
        }
    }
}
