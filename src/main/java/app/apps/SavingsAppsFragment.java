/*
 * Shows apps with their data savings and lets each row turn savings on or off, sorted by savings
 * or by name. onActivityCreated reads the stored sort index, turns it into a menu id and builds
 * the BlockingAdapter. onCreateOptionsMenu then inflates the sort menu and replays that id through
 * onItemSelected, which checks the item, sets the adapter's sort and stores the index again. A row
 * toggle goes through setItemSelected, which may hold the change behind a warning dialog. A bulk
 * allow first goes through confirmToggle. The adapter listens for restriction changes only between
 * onResume and onPause.
 */
package app.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.opera.max.global.R;
import app.ui.ActivityUtils;
import app.ui.ChartFormatter;

import com.opera.max.ui.grace.AppWidget;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AccessRule;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppWebRestrictions;
import com.opera.max.web.ConnectivityMonitor;

import java.util.ArrayList;

/**
 * Lists apps for data savings, sorted by name or by savings, with the sort choice persisted
 * through AppSettings.sortModeSavingsBlocking.
 */
public class SavingsAppsFragment extends AppListFragment {
    /**
     * Menu id of the current sort. It is loaded from settings and afterwards changed only by the
     * downloaded or name choice.
     */
    private int selectedId;

    static class BlockingAdapter extends AppUsageAdapter {
        /**
         * Colour resource id, resolved in the constructor into blockedColor and into the tint of
         * blockedIcon.
         */
        private static final int highlightColor = R.color.handwave_blue;

        /**
         * Added to AppManager in onResume and removed in onPause, so restriction callbacks reach
         * this adapter only while it is resumed.
         */
        private final AppWebRestrictions.ChangeListener listener = new WebCallbackAdapter(this);
        private final int blockedColor;
        private final Drawable blockedIcon;

        BlockingAdapter(Context context, AppIconCache iconCache) {
            super(context, iconCache);
            setShowHeader(true);
            blockedColor = ContextCompat.getColor(context, highlightColor);
            blockedIcon = DrawableHelper.getTintedDrawable(context, R.drawable.ic_v2_hand, R.dimen.app_list_icon_size, highlightColor);
        }

        /**
         * Rebuilds the lists before notifying, so the views redraw from the new data.
         */
        private void refreshLists() {
            rebuildLists();
            notifyDataSetChanged();
        }

        // Entry points for the callback classes of this package.
        public static void doToggleBlocked(BlockingAdapter adapter, boolean allowed, boolean deferred, AccessRule currentRule, AppManager.AppInfo appInfo) {
            adapter.toggleBlocked(allowed, deferred, currentRule, appInfo);
        }

        public static void doRefreshLists(BlockingAdapter adapter) {
            adapter.refreshLists();
        }

        public static void doFinishAction(BlockingAdapter adapter) {
            adapter.finishAction();
        }

        /**
         * Applies one toggle. A deferred allow on an app whose rule is allowed turns savings on
         * and whitelists it. Any other case sets savings to the allowed flag. A toast follows only
         * for a non-deferred change.
         */
        private void toggleBlocked(boolean allowed, boolean deferred, AccessRule currentRule, AppManager.AppInfo appInfo) {
            if (allowed && deferred && currentRule.isAllowed()) {
                appInfo.setSavingsEnabled(true);
                appInfo.setWhitelisted(true);
            } else {
                appInfo.setSavingsEnabled(allowed);
            }

            if (!deferred) {
                ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(context);
                DataMode currentMode = monitor.getTimelineType();
                if (allowed) {
                    // Any timeline type other than Mobile gets the Wi-Fi wording.
                    int msgId = currentMode == DataMode.Mobile ? R.string.DREAM_NETWORKUSAGE_YOU_ALLOWED_SAVINGS_FOR_PS
                            : R.string.DREAM_NETWORKUSAGE_YOU_ALLOWED_SAVINGS_FOR_PS_ON_WI_FI;
                    String message = context.getString(msgId, appInfo.getLabel());
                    Toast.makeText(ActivityUtils.createThemedContext(context), message, Toast.LENGTH_SHORT).show();
                } else {
                    int msgId = currentMode == DataMode.Mobile ? R.string.DREAM_NETWORKUSAGE_YOU_BLOCKED_SAVINGS_FOR_PS
                            : R.string.DREAM_NETWORKUSAGE_YOU_BLOCKED_SAVINGS_FOR_PS_ON_WI_FI;
                    String message = context.getString(msgId, appInfo.getLabel());
                    Toast.makeText(ActivityUtils.createThemedContext(context), message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Allows every listed app through toggleAll(true). It is reached through doFinishAction.
         */
        private void finishAction() {
            toggleAll(true);
        }

        /**
         * Builds a comma-separated list of the given labels, coloured, followed by a count of the
         * rest. Example: two items and totalCount 5 give "A, B, " and then the plural text for 3.
         * Two items and totalCount 2 give "A, B" with no count.
         */
        private void showBlockedSummary(ArrayList<AppManager.AppInfo> items, int totalCount) {
            int nameColor = ContextCompat.getColor(context, R.color.text_purple_light);
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            int shown = 0;
            for (AppManager.AppInfo item : items) {
                spannable.append(item.getLabel(), new ForegroundColorSpan(nameColor), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                shown += 1;
                if (shown < totalCount) {
                    spannable.append(", ");
                }
            }

            if (shown < totalCount) {
                int remaining = totalCount - shown;
                spannable.append(context.getResources().getQuantityString(R.plurals.v2_x_apps, remaining, remaining));
            }

            // The dialog receives a RefreshTask bound to this adapter along with the summary text.
            AppWidget.showSavingsWarningDialog(context, null, true, new RefreshTask(this), spannable);
        }

        @Override
        protected void onItemClick(AppManager.AppInfo itemData) {
            // A null item does nothing. Details open in the current timeline type, showing savings
            // in bytes from the start of this month.
            if (itemData != null) {
                AppDetailsActivity.launch(context, ConnectivityMonitor.getInstance(context).getTimelineType(),
                        StatsDisplayUtils.DisplayVariant.SAVINGS, StatsDisplayUtils.DisplayFormat.BYTES, itemData.getId(), TimeSpan.thisMonth().getStart(), false);
            }
        }

        @Override
        protected View createCustomView(LayoutInflater inflater, ViewGroup parent) {
            EmptyStateView view = new EmptyStateView(context);
            view.setTitle(R.string.v2_nau_no_blocked_apps);
            view.setMessage(R.string.DREAM_TAP_A_TO_UNBLOCK_INTERNET_ACCESS_TO_APP);
            view.setIconWithTint(R.drawable.ic_v2_hand, R.color.handwave_blue);
            return view;
        }

        @Override
        protected boolean confirmToggle(boolean allowed, ArrayList<AppManager.AppInfo> items) {
            if (allowed) {
                ArrayList<AppManager.AppInfo> first = new ArrayList<>();
                int blockedCount = 0;
                for (AppManager.AppInfo item : items) {
                    if (!item.isExempt() && item.getAccessRule().isAllowed() && !UiUtils.isHostAllowed(item)) {
                        // Only the first two names are kept for the summary. The rest appear only
                        // in the count.
                        if (first.size() < 2) {
                            first.add(item);
                        }
                        blockedCount += 1;
                    }
                }

                if (blockedCount > 0) {
                    showBlockedSummary(first, blockedCount);
                    return false;
                }
            }
            return true;
        }

        @Override
        protected boolean setItemSelected(AppManager.AppInfo value, boolean allowed, boolean deferred) {
            AccessRule currentRule = value.getAccessRule();
            if (currentRule.isRestricted()) {
                if (!deferred) {
                    Toast.makeText(ActivityUtils.createThemedContext(context), context.getString(R.string.v2_rule_restricted), Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            Runnable task = new DeferredUpdateTask(this, allowed, deferred, currentRule, value);
            if (deferred || !allowed || value.isExempt() || !currentRule.isAllowed()) {
                task.run();
                return true;
            } else if (UiUtils.isHostAllowed(value)) {
                // Whitelisting happens here because toggleBlocked whitelists only on its deferred
                // path, and this path is not deferred.
                value.setWhitelisted(true);
                task.run();
                return true;
            } else {
                AppWidget.showSavingsWarning(context, value, true, task);
                return false;
            }
        }

        @Override
        protected boolean isItemVisible(AppManager.AppInfo value) {
            // Apps with restricted rules are left out of the visible list.
            return !value.getAccessRule().isRestricted();
        }

        @Override
        protected Drawable getBackgroundFor(AppManager.AppInfo value, boolean active) {
            if (value.getAccessRule().isRestricted()) {
                return blockedIcon;
            }
            return super.getBackgroundFor(value, active);
        }

        @Override
        protected CharSequence getSubtitle(AppManager.AppInfo item) {
            // For an unrestricted app, a positive value is shown as bytes. Zero or less shows the
            // formatted range from 0 to 1048576 bytes instead. A restricted app shows the blocked
            // label in blockedColor.
            if (!item.getAccessRule().isRestricted()) {
                long savings = getDuration(item.getId());
                if (savings > 0) {
                    return ChartFormatter.formatBytes(true, ChartFormatter.toValue(savings));
                }
                return ChartFormatter.formatBytes(true, ChartFormatter.rangeOf(0, 1048576L, 1));
            }

            SpannableString text = new SpannableString(context.getString(R.string.DREAM_BLOCKED_ABBR));
            text.setSpan(new ForegroundColorSpan(blockedColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return text;
        }

        @Override
        public void onPause() {
            super.onPause();
            AppManager.getInstance(context).removeListener(listener);
        }

        @Override
        public void onResume() {
            super.onResume();
            AppManager.getInstance(context).addListener(listener);
        }

        @Override
        protected boolean isActive(AppManager.AppInfo value) {
            // Exempt apps count as active.
            return value.isExempt();
        }
    }

    /**
     * Only the name id sorts by name. Every other id, including an unknown stored one, sorts by
     * savings.
     */
    private AppUsageAdapter.SortMode currentSort() {
        return selectedId == R.id.action_sort_name ? AppUsageAdapter.SortMode.NAME : AppUsageAdapter.SortMode.SAVINGS;
    }

    @Override
    public void onItemSelected(int resId) {
        super.onItemSelected(resId);
        AppUsageAdapter.SortMode sortMode;
        if (resId == R.id.action_sort_downloaded) {
            sortMode = AppUsageAdapter.SortMode.SAVINGS;
        } else if (resId == R.id.action_sort_name) {
            sortMode = AppUsageAdapter.SortMode.NAME;
        } else {
            resId = 0;
            sortMode = null;
        }

        int actionIcon = AppSettings.defaultImageQualityLevel;
        if (resId != 0) {
            selectedId = resId;
            smartMenu.setItemChecked(resId, true);
            setActionIcon(actionIcon);
            adapter.setSortMode(sortMode);
            // Stores index 4 for downloaded or 3 for name, which menuIdFromIndex reads back on the
            // next start.
            AppSettings.getInstance(getActivity()).sortModeSavingsBlocking.setValue(NetworkFilters.indexFromMenuId(selectedId));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int sortMode = (int) AppSettings.getInstance(getActivity()).sortModeSavingsBlocking.getValue();
        // A stored index outside 0 to 5 falls back to the downloaded sort. For example, a stored 3
        // gives the name id and so NAME sort.
        selectedId = NetworkFilters.menuIdFromIndex(sortMode, R.id.action_sort_downloaded);

        adapter = new BlockingAdapter(getActivity(), iconCache);
        adapter.setHost(null);
        adapter.setUsageFilter(null);

        AppUsageAdapter.SortMode sortDirection = currentSort();
        adapter.setSortMode(sortDirection);

        adapter.loadStyles(R.drawable.ic_handwave, R.color.savings_highlight,
                R.drawable.ic_v2_hand, R.color.icon_tint_secondary);
        // Needed so onCreateOptionsMenu runs and the sort menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initSmartMenu(menu, R.menu.apps_sort);
        // The stored choice is replayed after initSmartMenu, because onItemSelected marks the item
        // through smartMenu.
        onItemSelected(selectedId);
    }
}
