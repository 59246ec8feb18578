/*
 * Lists apps by their Wi-Fi data usage, with a filter for foreground or background traffic and a
 * sort by usage or by name. Each row blocks or unblocks the app. onActivityCreated reads the
 * stored index, builds UsageAdapter with the matching filter and sort, and loads the total-usage
 * styles. onCreateOptionsMenu inflates the sort menu and replays the chosen id through
 * onItemSelected. That call swaps the icon styles, sort and filter, then stores the index again.
 */
package app.apps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.opera.max.global.R;
import app.ui.ActivityUtils;
import app.ui.ChartFormatter;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.WebUsage;

public class UsageAppsFragment extends AppListFragment {
    /**
     * Menu id that sets both the sort and the process-state filter.
     */
    private int selectedId;

    static class UsageAdapter extends AppUsageAdapter {
        UsageAdapter(Context context, AppIconCache iconCache) {
            super(context, iconCache);
            setShowHeader(true);
        }

        @Override
        protected void onItemClick(AppManager.AppInfo itemData) {
            if (itemData != null) {
                // Details always open in Wi-Fi mode, showing usage in bytes from the start of this
                // month.
                AppDetailsActivity.launch(context,
                        DataMode.Wifi,
                        StatsDisplayUtils.DisplayVariant.USAGE,
                        StatsDisplayUtils.DisplayFormat.BYTES,
                        itemData.getId(), TimeSpan.thisMonth().getStart(),
                        false);
            }
        }

        @Override
        protected View createCustomView(LayoutInflater inflater, ViewGroup parent) {
            EmptyStateView view = new EmptyStateView(context);
            view.setTitle(R.string.v2_ninu_no_blocked_apps);
            view.setMessage(R.string.DREAM_TAP_A_TO_UNBLOCK_INTERNET_ACCESS_TO_APP_ON_WI_FI);
            view.setIconWithTint(R.drawable.ic_v2_info_wi_fi, R.color.handwave_blue);
            return view;
        }

        @Override
        protected boolean setItemSelected(AppManager.AppInfo value, boolean allowed, boolean deferred) {
            value.setBlocked(!allowed, false);
            if (!deferred) {
                if (allowed) {
                    String message = context.getString(R.string.DREAM_NETWORKUSAGE_YOU_LIFTED_ALL_RESTRICTIONS_FOR_PS, value.getLabel());
                    Toast.makeText(ActivityUtils.createThemedContext(context), message, Toast.LENGTH_SHORT).show();

                } else {
                    String message = context.getString(R.string.DREAM_NETWORKUSAGE_YOU_RESTRICTED_BACKGROUND_USAGE_FOR_PS, value.getLabel());
                    Toast.makeText(ActivityUtils.createThemedContext(context), message, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        @Override
        protected CharSequence getSubtitle(AppManager.AppInfo item) {
            // A value of zero or less shows the range from 0 to 1048576 bytes instead.
            long savings = getSavings(item.getId());
            if (savings > 0) {
                return ChartFormatter.formatBytes(true, ChartFormatter.toValue(savings));
            }
            return ChartFormatter.formatBytes(true, ChartFormatter.rangeOf(0, 1048576L, 1));
        }

        @Override
        protected boolean isActive(AppManager.AppInfo value) {
            // An app is active while it is not blocked.
            return !value.isBlocked(false);
        }
    }

    private AppUsageAdapter.SortMode currentSort() {
        AppUsageAdapter.SortMode sortMode = AppUsageAdapter.SortMode.USAGE;
        if (selectedId == R.id.action_sort_name) {
            sortMode = AppUsageAdapter.SortMode.NAME;
        }
        return sortMode;
    }

    private WebUsage.UsageFilter currentFilter() {
        // Limits usage to Wi-Fi carriers and the selected process state. For example, the
        // foreground id gives FOREGROUND, and the name or current-week id gives ANY.
        WebUsage.ProcessState networkFilter = NetworkFilters.toNetworkFilter(selectedId);
        return WebUsage.UsageFilter.forCarriersAndType(DataMode.Wifi.getCarriers(), networkFilter);
    }

    @Override
    public void onItemSelected(int resId) {
        super.onItemSelected(resId);
        int icon = 0;
        int highlight = 0;
        AppUsageAdapter.SortMode sortMode = null;
        if (resId == R.id.action_sort_currentweek) {
            icon = R.drawable.ic_usage_total;
            highlight = R.color.text_purple_light;
            sortMode = AppUsageAdapter.SortMode.USAGE;
        } else if (resId == R.id.action_sort_foreground) {
            icon = R.drawable.ic_usage_foreground;
            highlight = R.color.text_purple_light;
            sortMode = AppUsageAdapter.SortMode.USAGE;
        } else if (resId == R.id.action_sort_background) {
            icon = R.drawable.ic_usage_background;
            highlight = R.color.text_purple_mid;
            sortMode = AppUsageAdapter.SortMode.USAGE;
        } else if (resId == R.id.action_sort_name) {
            icon = R.drawable.ic_usage_total;
            highlight = R.color.text_purple_light;
            sortMode = AppUsageAdapter.SortMode.NAME;
        }

        int actionIcon = AppSettings.defaultImageQualityLevel;
        if (icon != 0) {
            selectedId = resId;
            setActionIcon(actionIcon);
            smartMenu.setItemChecked(selectedId, true);

            adapter.loadStyles(icon, highlight,
                    R.drawable.ic_v2_info_wi_fi, R.color.icon_tint_secondary);
            adapter.setSortMode(sortMode);
            // The filter is recomputed only after selectedId is updated, because currentFilter
            // reads that field.
            adapter.setUsageFilter(currentFilter());

            // For example, choosing background stores index 1.
            AppSettings.getInstance(getActivity()).sortModeWifiBlocking.setValue(NetworkFilters.indexFromMenuId(selectedId));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int sortMode = (int) AppSettings.getInstance(getActivity()).sortModeWifiBlocking.getValue();
        // An unknown stored index falls back to the current-week sort.
        selectedId = NetworkFilters.menuIdFromIndex(sortMode, R.id.action_sort_currentweek);

        adapter = new UsageAdapter(getActivity(), iconCache);
        adapter.setHost(null);
        // The filter and sort both come from the selectedId just loaded.
        adapter.setUsageFilter(currentFilter());

        AppUsageAdapter.SortMode sortDirection = currentSort();
        adapter.setSortMode(sortDirection);

        adapter.loadStyles(R.drawable.ic_usage_total, R.color.text_purple_light,
                R.drawable.ic_v2_info_wi_fi, R.color.icon_tint_secondary);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initSmartMenu(menu, R.menu.usage_sort);
        // Replaying the stored id after initSmartMenu checks that item and reapplies its styles
        // and filter.
        onItemSelected(selectedId);
    }
}
