/*
 * Shows mobile data usage per app and lets the user allow or block each app. onCreate restores the
 * sort menu id, builds a MobileUsageAdapter and gives it a filter, sort key and styles.
 * onCreateOptionsMenu then attaches the smart menu and replays onItemSelected with that id, so the
 * checked item, the adapter and the saved setting agree. The adapter tracks whether a whitelist
 * mobile rule 0 exists; while it does, single and bulk block toggles are refused and a dialog is
 * shown instead.
 */
package app.apps;

import com.opera.max.global.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AppMgmtUdsDialog;
import app.ui.ActivityUtils;
import app.ui.ChartFormatter;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.LooperTask;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebWhitelistManager;

/**
 * Mobile data usage list. The chosen sort menu id is saved as an index in sortModeMobileBlocking
 * and restored in onCreate.
 */
@SuppressWarnings("WeakerAccess")
@SuppressLint("NotifyDataSetChanged")
public class AppUsageFragment extends AppListFragment {
    /**
     * Holds a menu id rather than a sort key; getSortKey and NetworkFilters derive the adapter's
     * sort and filter from it.
     */
    private int sortMode;

    /**
     * Only the name menu id sorts by name; every other id, such as menu_sort_by_mobile_blocked,
     * sorts by usage.
     */
    private static AppUsageAdapter.SortMode getSortKey(int sortMode) {
        return (sortMode == R.id.menu_sort_by_name)
                ? AppUsageAdapter.SortMode.NAME : AppUsageAdapter.SortMode.USAGE;
    }

    /**
     * Reads sortMode, so the filter must be rebuilt whenever sortMode changes.
     */
    private WebUsage.UsageFilter createUsageFilter() {
        return WebUsage.UsageFilter.forCarriersAndType(DataMode.Mobile.getCarriers(), NetworkFilters.toNetworkFilter(sortMode));
    }

    @Override
    public void onItemSelected(int menuId) {
        super.onItemSelected(menuId);

        int iconRes = 0;
        int iconColor = 0;
        AppUsageAdapter.SortMode sortKey = null;

        if (menuId == R.id.menu_sort_by_cell_upload) {
            iconRes = R.drawable.ic_usage;
            iconColor = R.color.primary;
            sortKey = AppUsageAdapter.SortMode.USAGE;

        } else if (menuId == R.id.menu_sort_by_mobile_blocked) {
            iconRes = R.drawable.ic_blocked;
            iconColor = R.color.blocked;
            sortKey = AppUsageAdapter.SortMode.USAGE;

        } else if (menuId == R.id.menu_sort_by_mobile_saved) {
            iconRes = R.drawable.ic_savings;
            iconColor = R.color.primary;
            sortKey = AppUsageAdapter.SortMode.USAGE;

        } else if (menuId == R.id.menu_sort_by_name) {
            iconRes = R.drawable.ic_usage;
            iconColor = R.color.primary;
            sortKey = AppUsageAdapter.SortMode.NAME;

        } else {
            // Unknown ids become 0, which skips the block below and leaves sortMode, the adapter
            // and the saved setting unchanged.
            menuId = 0;
        }

        final int actionIconQuality = AppSettings.defaultImageQualityLevel;

        if (menuId != 0) {
            // Assigned first because createUsageFilter and indexFromMenuId below both read the
            // field.
            sortMode = menuId;
            setActionIcon(actionIconQuality);
            // smartMenu is set by initSmartMenu, which onCreateOptionsMenu calls before its own
            // onItemSelected call.
            smartMenu.setItemChecked(sortMode, true);

            // The active icon and colour follow the chosen mode, for example ic_blocked with
            // R.color.blocked for the blocked id; the inactive pair is fixed.
            adapter.loadStyles(iconRes, iconColor, R.drawable.ic_usage_inactive, R.color.inactive);
            adapter.setSortMode(sortKey);
            adapter.setUsageFilter(createUsageFilter());

            AppSettings appSettings = AppSettings.getInstance(getContext());
            appSettings.sortModeMobileBlocking.setValue(NetworkFilters.indexFromMenuId(sortMode));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppSettings settings = AppSettings.getInstance(getContext());

        sortMode = NetworkFilters.menuIdFromIndex(settings.sortModeMobileBlocking.getValue(),
                R.id.menu_sort_by_cell_upload);

        // super.onCreate must run first because it creates iconCache. The adapter must exist before
        // onCreateView attaches it.
        adapter = new MobileUsageAdapter(getContext(), iconCache);
        // In MobileUsageAdapter this registers the whitelist listener and reads the initial
        // blocking state; onDestroy removes the listener.
        adapter.setHost(null);
        adapter.setUsageFilter(createUsageFilter());
        adapter.setSortMode(getSortKey(sortMode));
        adapter.loadStyles(R.drawable.ic_usage, R.color.primary, R.drawable.ic_usage_inactive, R.color.inactive);

        // Without this flag onCreateOptionsMenu is not called, so the smart menu would never be
        // attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        initSmartMenu(menu, R.layout.smart_menu_mobile_usage);
        // Replays the restored id so the checked item, action icon, adapter settings and stored
        // index all match it.
        onItemSelected(sortMode);
    }

    /**
     * Inner class, so it can reach the hosting activity through AppUsageFragment.this to show the
     * dialog.
     */
    class MobileUsageAdapter extends app.apps.AppUsageAdapter implements WebWhitelistManager.ChangeListener {
        /**
         * Shows the dialog only if the fragment still has an activity when the task runs, 100 ms
         * after setItemSelected schedules it.
         */
        private final LooperTask dialogDismissTask = new LooperTask() {
            @Override
            protected void runTask() {
                AppCompatActivity activity = (AppCompatActivity) AppUsageFragment.this.getActivity();
                if (activity != null)
                    AppMgmtUdsDialog.showUdsDialog(activity);
            }
        };
        /**
         * Cached copy of hasMobileRule(0), refreshed in setHost and on every whitelist change.
         */
        private boolean blockingEnabled;

        MobileUsageAdapter(Context context, AppIconCache iconCache) {
            super(context, iconCache);
            setShowHeader(true);
        }

        @Override
        protected void onItemClick(AppManager.AppInfo item) {
            if (item != null) {
                // Opens details for the current month's mobile usage, shown in bytes.
                AppDetailsActivity.launch(context, DataMode.Mobile, StatsDisplayUtils.DisplayVariant.USAGE, StatsDisplayUtils.DisplayFormat.BYTES, item.getId(), TimeSpan.thisMonth().getStart(), false);
            }
        }

        @Override
        protected View createCustomView(LayoutInflater inflater, ViewGroup parent) {
            final EmptyStateView emptyStateView = new EmptyStateView(context);

            final int title = R.string.no_app_usage_title;
            final int message = R.string.no_app_usage_message;
            final int icon = R.drawable.ic_usage_inactive;
            final int iconColor = R.color.secondary;

            emptyStateView.setTitle(title);
            emptyStateView.setMessage(message);
            emptyStateView.setIconWithTint(icon, iconColor);

            return emptyStateView;
        }

        @Override
        protected boolean setItemSelected(final AppManager.AppInfo item, final boolean show, boolean deferred) {
            if (isBlockingEnabled()) {
                // Returning false tells the caller the change was refused; the dialog follows
                // after a 100 ms delay.
                dialogDismissTask.schedule(100L);
                return false;
            }
            // show means allowed, so it is stored as not blocked; when deferred, no toast is shown
            // for this item.
            item.setBlocked(!show, true);
            if (!deferred) {
                if (show) {
                    Toast.makeText(ActivityUtils.createThemedContext(context),
                            context.getString(R.string.mobile_data_allowed_toast, item.getLabel()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActivityUtils.createThemedContext(context),
                            context.getString(R.string.mobile_data_blocked_toast, item.getLabel()),
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        @Override
        public boolean toggleAll(boolean enable) {
            if (isBlockingEnabled()) {
                // Unlike setItemSelected, this shows the dialog at once rather than through
                // dialogDismissTask.
                AppMgmtUdsDialog.showUdsDialog((AppCompatActivity) AppUsageFragment.this.getActivity());
                return false;
            } else return super.toggleAll(enable);
        }

        private boolean isBlockingEnabled() {
            return blockingEnabled;
        }

        @Override
        public void onChanged() {
            // Every row's isActive depends on this flag, so the whole list is redrawn.
            blockingEnabled = WebWhitelistManager.getOrCreate(context).hasMobileRule(0);
            notifyDataSetChanged();
        }

        @Override
        public void setHost(Object data) {
            super.setHost(data);
            WebWhitelistManager.getOrCreate(context).addListener(this);
            blockingEnabled = WebWhitelistManager.getOrCreate(context).hasMobileRule(0);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            WebWhitelistManager.getOrCreate(context).removeListener(this);
        }

        @Override
        protected CharSequence getSubtitle(AppManager.AppInfo item) {
            long saving = getSavings(item.getId());
            // Zero or negative savings show the range from 0 to 1 << 20, that is 1,048,576;
            // positive savings show the byte count itself.
            if (saving <= 0) {
                return ChartFormatter.format(true, ChartFormatter.formatRange(0, 1 << 20, 1));
            } else {
                return ChartFormatter.format(true, ChartFormatter.formatBytes(saving));
            }
        }

        @Override
        protected boolean isActive(AppManager.AppInfo item) {
            // With the rule present, an app counts as active when it has a uid rule under 0;
            // otherwise it counts as active when it is not blocked on mobile.
            if (blockingEnabled) {
                return WebWhitelistManager.getOrCreate(context).hasUidRule(0, item.getUid());
            } else {
                return !item.isBlocked(true);
            }
        }
    }
}
