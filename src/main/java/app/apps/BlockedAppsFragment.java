/*
 * Lists apps for blocking background data, with sorting by usage or name and a card that
 * summarizes background usage. The inner adapter tracks a ranked usage list, the whitelist mobile
 * rule and the network type. While that rule is on over a mobile or WiMAX network, it refuses
 * blocking changes and shows a dialog instead. App ids to block arrive from the activity intent, a
 * MainActivity bundle or the bad-apps dialog result; each goes through refreshWithBlocked, which
 * sorts those apps first and blocks them half a second later.
 */
package app.apps;

import com.opera.max.global.R;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.dialogs.AppMgmtUdsDialog;
import res.Drawables;
import res.Ids;
import res.Menus;
import res.Strings;
import app.ui.ActivityUtils;
import app.ui.ChartFormatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.BadAppsToBlockDialog;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.LooperTask;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.web.AppBlockManager;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebWhitelistManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NotifyDataSetChanged")
public class BlockedAppsFragment extends AppListFragment {
    private Intent intent;

    /**
     * onResume and onPause must come in pairs so the usage and connectivity listeners are added
     * and removed together; setHost registers the whitelist listener that onDestroy removes.
     */
    class AppListAdapter extends AppUsageAdapter implements WebWhitelistManager.ChangeListener {
        /**
         * Ranked background usage entries; null until the first onResume or usage change, which
         * bindCustomView treats like a list with fewer than two entries.
         */
        private List usageList;
        private final BackgroundUsageMonitor.UsageListener usageListener2 = new BackgroundUsageMonitor.UsageListener() {
            @Override // com.opera.max.web.BackgroundUsageMonitor.UsageListener
            public void onUsageChanged() {
                // Reloads the ranking and rebinds only position 0 instead of the whole list.
                AppListAdapter.this.usageList = AppListAdapter.this.loadUsageList();
                AppListAdapter.this.notifyItemChanged(0);
            }
        };
        /**
         * Mirror of the whitelist mobile rule, refreshed in setHost and onChanged.
         */
        private boolean vpnActive;
        /**
         * -1 means no known network; updateNetworkType never stores -1, so a lost connection keeps
         * the last known type.
         */
        private int networkType = -1;
        private final ConnectivityMonitor.NetworkListener connectivityListener = new NetworkChangeListener(this);
        /**
         * Runs after a 100 ms delay, so the dialog is shown only if the fragment still has an
         * activity by then.
         */
        private final LooperTask vpnBlockedListener = new LooperTask() {
            @Override
            protected void execute() {
                AppCompatActivity activity = (AppCompatActivity) BlockedAppsFragment.this.getActivity();
                if (activity != null) {
                    AppMgmtUdsDialog.showUdsDialog(activity);
                }
            }
        };

        AppListAdapter(Context context, AppIconCache appIconCache) {
            super(context, appIconCache);
            setShowHeader(true);
        }

        public static void blockAppsStatic(AppListAdapter appListAdapter, Set set) {
            appListAdapter.blockApps(set);
        }

        public static int compareAppsStatic(Set set, Comparator comparator, AppManager.AppInfo appInfo, AppManager.AppInfo appInfo2) {
            return compareApps(set, comparator, appInfo, appInfo2);
        }

        public static void updateNetworkTypeStatic(AppListAdapter appListAdapter, NetworkInfo networkInfo) {
            appListAdapter.updateNetworkType(networkInfo);
        }

        public static void onBadAppsRowClickStatic(AppListAdapter appListAdapter, View view) {
            appListAdapter.onBadAppsRowClick(view);
        }

        /**
         * Blocking changes are refused only while both hold: the whitelist mobile rule is on and
         * the cached network type is mobile or WiMAX.
         */
        private boolean isVpnRunning() {
            return this.vpnActive && NetworkStateMonitor.isMobileOrWimaxType(this.networkType);
        }

        private List loadUsageList() {
            return BackgroundUsageMonitor.UsageRanker.rank(BackgroundUsageMonitor.getInstance(this.context).getUsage(DataMode.Both), 5);
        }

        /**
         * Blocks for both values of the last setAppsBlocked flag, matching how setItemSelected and
         * isActive treat blocking, then rebuilds and redraws the list; with the rule active it
         * blocks nothing and schedules the dialog.
         */
        private void blockApps(Set set) {
            if (isVpnRunning()) {
                this.vpnBlockedListener.schedule(100L);
                return;
            }
            AppManager.getInstance().setAppsBlocked(set, true, true);
            AppManager.getInstance().setAppsBlocked(set, true, false);
            rebuildLists();
            notifyDataSetChanged();
        }

        private void onBadAppsRowClick(View view) {
            // Reached only through the listener bindCustomView sets when usageList has two or more
            // entries, so the list is non-null here.
            BlockedAppsFragment.this.showBadAppsDialog(this.usageList.size());
        }

        /**
         * An empty set leaves the sort order untouched. Otherwise the blocked-first sort applies
         * at once, while the blocking runs 500 ms later on the view's queue; with no view the list
         * is re-sorted but nothing is blocked.
         */
        private void refreshWithBlocked(Set set) {
            if (set.isEmpty()) {
                return;
            }
            sortWithBlockedFirst(set);
            View view = BlockedAppsFragment.this.getView();
            if (view != null) {
                view.postDelayed(new ApplyBlockedAppsTask(this, set), 500L);
            }
        }

        /**
         * Set membership decides first: with set {7}, app 7 against app 3 returns -1 and the
         * reverse returns 1. When both or neither are in the set, the comparator decides, or, if
         * it is null, case-insensitive labels and then Clock.compare on the ids.
         */
        private static int compareApps(Set set, Comparator comparator, AppManager.AppInfo appInfo, AppManager.AppInfo appInfo2) {
            if (set.contains(appInfo.getId()) && !set.contains(appInfo2.getId())) {
                return -1;
            }
            if (set.contains(appInfo2.getId()) && !set.contains(appInfo.getId())) {
                return 1;
            }
            if (comparator != null) {
                return comparator.compare(appInfo, appInfo2);
            }
            int nameComparison = appInfo.getLabel().compareToIgnoreCase(appInfo2.getLabel());
            return nameComparison == 0 ? Clock.compare(appInfo.getId(), appInfo2.getId()) : nameComparison;
        }

        private void sortWithBlockedFirst(Set set) {
            // The first comparator wraps the reversed comparator for the current sort mode behind
            // the blocked-first rule; the second is the plain comparator for that mode.
            setComparators(new BlockedAppsComparator(set, comparatorForReversed(super.getSortMode())), comparatorFor(super.getSortMode()));
        }

        private void updateNetworkType(NetworkInfo networkInfo) {
            int networkType = ConnectivityMonitor.getNetworkType(networkInfo);
            // Unknown types (-1) and repeats of the current type are ignored, so the list redraws
            // only on a real change of type.
            if (networkType != -1 && this.networkType != networkType) {
                this.networkType = networkType;
                notifyDataSetChanged();
            }
        }

        @Override // AppUsageAdapter
        protected void bindCustomView(View view) {
            EmptyStateView emptyStateView = (EmptyStateView) view;
            // Fewer than two ranked entries, or none loaded yet, shows the default card with no
            // action; setting a null listener clears one left from an earlier bind.
            if (this.usageList == null || this.usageList.size() < 2) {
                emptyStateView.setTitle(R.string.backgroundDataTitle);
                emptyStateView.setMessage(R.string.backgroundDataMessage);
                emptyStateView.setIconWithTint(R.drawable.backgroundDataIcon, R.color.cardIconTint);
                emptyStateView.setOnClickListener(null);
                return;
            }
            emptyStateView.setTitle(R.string.backgroundDataTitle);
            // With two or more entries, the card shows the ranked usage message and a review
            // button that opens the bad-apps dialog.
            emptyStateView.setMessage(BackgroundUsageMonitor.UsageRanker.formatMessage(this.context, this.usageList, DataMode.Both, true));
            emptyStateView.setIconWithTint(R.drawable.backgroundDataIcon, R.color.cardIconTint);
            emptyStateView.setButtonLabel(R.string.reviewAppsButton);
            emptyStateView.setOnClickListener(new BadAppsClickListener(this));
        }

        /**
         * A null app is ignored; otherwise the details screen opens from the start of this month,
         * showing foreground and background bytes.
         */
        @Override // AppUsageAdapter
        protected void onItemClick(AppManager.AppInfo appInfo) {
            if (appInfo != null) {
                AppDetailsActivity.launch(this.context, ConnectivityMonitor.getInstance(this.context).getTimelineType(), StatsDisplayUtils.DisplayVariant.FG_AND_BG, StatsDisplayUtils.DisplayFormat.BYTES, appInfo.getId(), TimeSpan.thisMonth().getStart(), false);
            }
        }

        @Override // AppUsageAdapter
        protected View createCustomView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            EmptyStateView emptyStateView = new EmptyStateView(this.context);
            emptyStateView.setTitle(R.string.backgroundDataTitle);
            emptyStateView.setMessage(R.string.backgroundDataMessage);
            emptyStateView.setIconWithTint(R.drawable.backgroundDataIcon, R.color.cardIconTint);
            return emptyStateView;
        }

        /**
         * checked means allowed, so blocking is set to !checked for both flag values. Returns
         * false without changing anything while the rule blocks changes; silent suppresses the
         * short toast naming the app.
         */
        @Override // AppUsageAdapter
        protected boolean setItemSelected(AppManager.AppInfo appInfo, boolean checked, boolean silent) {
            if (isVpnRunning()) {
                this.vpnBlockedListener.schedule(100L);
                return false;
            }
            appInfo.setBlocked(!checked, true);
            appInfo.setBlocked(!checked, false);
            if (!silent) {
                if (checked) {
                    Toast.makeText(ActivityUtils.createThemedContext(BlockedAppsFragment.this.getContext()), BlockedAppsFragment.this.getContext().getString(R.string.appAllowedToast, appInfo.getLabel()), 0).show();
                } else {
                    Toast.makeText(ActivityUtils.createThemedContext(BlockedAppsFragment.this.getContext()), BlockedAppsFragment.this.getContext().getString(R.string.appBlockedToast, appInfo.getLabel()), 0).show();
                }
            }
            return true;
        }

        /**
         * Unlike single items, which schedule the dialog, this shows it at once and skips the base
         * toggle.
         */
        @Override // AppUsageAdapter
        public boolean toggleAll(boolean checked) {
            if (isVpnRunning()) {
                AppMgmtUdsDialog.showUdsDialog((AppCompatActivity) BlockedAppsFragment.this.getActivity());
                return false;
            }
            return super.toggleAll(checked);
        }

        /**
         * An app must pass AppBlockManager.isBlockedApp as well as the base checks to be
         * selectable.
         */
        @Override // AppUsageAdapter
        protected boolean isSelectable(AppManager.AppInfo appInfo, boolean filtered) {
            return AppBlockManager.isBlockedApp(appInfo) && super.isSelectable(appInfo, filtered);
        }

        @Override // com.opera.max.web.WebWhitelistManager.ChangeListener
        public void onChanged() {
            // Kept in sync with whitelist changes so isVpnRunning and isActive read the
            // current rule.
            this.vpnActive = WebWhitelistManager.getOrCreate(this.context).hasMobileRule(0);
            notifyDataSetChanged();
        }

        /**
         * Reads the current mobile rule right after registering, so vpnActive is correct before
         * any change callback arrives.
         */
        @Override // AppUsageAdapter
        public void setHost(Object obj) {
            super.setHost(obj);
            WebWhitelistManager.getOrCreate(this.context).addListener(this);
            this.vpnActive = WebWhitelistManager.getOrCreate(this.context).hasMobileRule(0);
        }

        /**
         * Non-positive savings show a formatted zero rather than passing zero or a negative value
         * to formatBytes.
         */
        @Override // AppUsageAdapter
        protected CharSequence getSubtitle(AppManager.AppInfo appInfo) {
            long savings = getSavings(appInfo.getId());
            return savings <= 0 ? ChartFormatter.format(true, ChartFormatter.formatValue(0L, 0x100000L, 1)) : ChartFormatter.format(true, ChartFormatter.formatBytes(savings));
        }

        @Override // AppUsageAdapter
        public void onDestroy() {
            super.onDestroy();
            WebWhitelistManager.getOrCreate(this.context).removeListener(this);
        }

        @Override // AppUsageAdapter
        public void onPause() {
            super.onPause();
            ConnectivityMonitor.getInstance(this.context).removeListener(this.connectivityListener);
            BackgroundUsageMonitor.getInstance(this.context).removeListener(this.usageListener2);
        }

        /**
         * Listeners added here are removed in onPause. Network type and usage list are refreshed
         * before super.onResume, so they are current when the base class resumes.
         */
        @Override // AppUsageAdapter
        public void onResume() {
            BackgroundUsageMonitor.getInstance(this.context).addListener(this.usageListener2);
            ConnectivityMonitor.getInstance(this.context).addListener(this.connectivityListener);
            updateNetworkType(ConnectivityMonitor.getInstance(this.context).getActiveNetworkInfo());
            this.usageList = loadUsageList();
            super.onResume();
        }

        /**
         * Same condition as isVpnRunning: then an app counts as active only if its uid has a
         * whitelist rule. Otherwise it is active unless blocked for both flag values; blocked for
         * true but not false still counts as active.
         */
        @Override // AppUsageAdapter
        protected boolean isActive(AppManager.AppInfo appInfo) {
            if (this.vpnActive && NetworkStateMonitor.isMobileOrWimaxType(this.networkType)) {
                return WebWhitelistManager.getOrCreate(this.context).hasUidRule(0, appInfo.getUid());
            }
            return !appInfo.isBlocked(true) || !appInfo.isBlocked(false);
        }
    }

    /**
     * Menu id of the chosen sort item, restored from settings in onCreate and defaulting to
     * sortByUsage.
     */
    private int sortOption;

    private void applyBlockedApps(Set set) {
        ((AppListAdapter) adapter).refreshWithBlocked(set);
    }

    private Set getActivityBlockedApps() {
        // Only a MainActivity host supplies ids here; no bundle or no array gives an empty set.
        if (getActivity() instanceof MainActivity) {
            BaseBundle bundle = ((MainActivity) getActivity()).takeBundle(10);
            if (bundle != null) {
                return toIntSet(bundle.getIntArray("appIdsToBlockBackgroundData"));
            }
        }
        return Collections.emptySet();
    }

    private Set getIntentBlockedApps() {
        Activity activity = getActivity();
        // Remembering the intent instance means each intent's ids are used once, so later resumes
        // with the same intent add nothing; ids are read only when the extra com.opera.max.mad
        // equals 15.
        if (activity != null && this.intent != activity.getIntent()) {
            Intent intent = activity.getIntent();
            this.intent = intent;
            if (intent.getIntExtra("com.opera.max.mad", -1) == 15) {
                return toIntSet(this.intent.getIntArrayExtra("appIdsToBlockBackgroundData"));
            }
        }
        return Collections.emptySet();
    }

    private AppUsageAdapter.SortMode getSortOrder() {
        return this.sortOption == R.id.sortByName ? AppUsageAdapter.SortMode.NAME : AppUsageAdapter.SortMode.USAGE;
    }

    private void showBadAppsDialog(int appCount) {
        // Request code 1 is what onActivityResult checks for the dialog's chosen ids.
        BadAppsToBlockDialog.show(getActivity(), this, 1, appCount, DataMode.Both);
        Analytics.logEvent(AnalyticsEvent.APP_MANAGEMENT_DATA_ALERT_CARD_CLICKED);
    }

    private Set toIntSet(int[] ids) {
        // Null or empty arrays return the shared empty set; duplicate ids collapse in the HashSet.
        if (ids == null || ids.length == 0) {
            return Collections.emptySet();
        }
        HashSet hashSet = new HashSet();
        for (int id : ids) {
            hashSet.add(Integer.valueOf(id));
        }
        return hashSet;
    }

    private WebUsage.UsageFilter createAppFilter() {
        return WebUsage.UsageFilter.forCarriersAndType(DataMode.Both.getCarriers(), WebUsage.ProcessState.BACKGROUND);
    }

    @Override // AppListFragment
    public void onItemSelected(int itemId) {
        super.onItemSelected(itemId);
        // selectedId stays 0 for items other than the two sort entries, which then only reach
        // super.
        int selectedId = 0;
        AppUsageAdapter.SortMode sortMode = null;
        if (itemId == R.id.sortByUsage) {
            sortMode = AppUsageAdapter.SortMode.USAGE;
            selectedId = itemId;
        } else if (itemId == R.id.sortByName) {
            sortMode = AppUsageAdapter.SortMode.NAME;
            selectedId = itemId;
        }
        int actionIcon = AppSettings.defaultImageQualityLevel;
        if (selectedId != 0) {
            this.sortOption = selectedId;
            setActionIcon(actionIcon);
            smartMenu.setItemChecked(this.sortOption, true);
            adapter.setSortMode(sortMode);
            // Stores the chosen option as an index, which onCreate turns back into a menu id.
            AppSettings.getInstance(getContext()).sortModeBgMobileBlocking.setValue(NetworkFilters.indexFromMenuId(this.sortOption));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ids from the intent and from MainActivity are merged with duplicates dropped; when both
        // are empty, refreshWithBlocked does nothing.
        HashSet hashSet = new HashSet();
        hashSet.addAll(getIntentBlockedApps());
        hashSet.addAll(getActivityBlockedApps());
        applyBlockedApps(hashSet);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only result code -1 (RESULT_OK) for request 1, the bad-apps dialog, applies its ids.
        if (requestCode == 1 && resultCode == -1) {
            applyBlockedApps(toIntSet(intent.getIntArrayExtra("EXTRA_BAD_APPS_TO_BLOCK")));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.sortOption = NetworkFilters.menuIdFromIndex(AppSettings.getInstance(getContext()).sortModeBgMobileBlocking.getValue(), R.id.sortByUsage);
        AppListAdapter appListAdapter = new AppListAdapter(getContext(), this.iconCache);
        this.adapter = appListAdapter;
        appListAdapter.setHost(null);
        this.adapter.setUsageFilter(createAppFilter());
        this.adapter.loadStyles(R.drawable.appsIcon, R.color.appsIconTint, R.drawable.backgroundDataIcon, R.color.backgroundDataIconTint);
        this.adapter.setSortMode(getSortOrder());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        initSmartMenu(menu, R.menu.blockedAppsMenu);
        // Re-runs selection for the restored option so its menu item is checked and the adapter's
        // mode is applied again once the menu exists.
        onItemSelected(this.sortOption);
    }
}
