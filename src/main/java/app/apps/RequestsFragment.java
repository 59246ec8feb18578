/*
 * Lists apps by the risk level of their requests and lets the user switch protection per app.
 * onCreate restores the sort menu id from sortModePrivacyBlocking, builds a RequestsAdapter,
 * starts its traffic loader and sets its sort key and styles. onCreateOptionsMenu attaches the
 * smart menu and replays onItemSelected with that id. The adapter hides apps whose host is
 * allowed, chooses a risk icon and subtitle from each app's stats level, and redraws the list
 * whenever the rules config changes.
 */
package app.apps;

import com.opera.max.global.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rules.ConfigLoader;
import rules.RulesManager;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryManager;

@SuppressWarnings("WeakerAccess")
public class RequestsFragment extends AppListFragment {
    /**
     * Colour resources shared by loadStyles and the pre-tinted risk icons, so active and inactive
     * rows use matching colours.
     */
    private static final int primaryStyle = R.color.primary;
    private static final int secondaryStyle = R.color.secondary;
    private int sortMode;

    /**
     * Only the name menu id sorts by name; every other id sorts by REQUESTS.
     */
    private static AppUsageAdapter.SortMode getSortKey(int sortMode) {
        return (sortMode == R.id.menu_sort_by_name) ? AppUsageAdapter.SortMode.NAME : AppUsageAdapter.SortMode.REQUESTS;
    }

    @Override
    public void onItemSelected(int menuId) {
        super.onItemSelected(menuId);

        AppUsageAdapter.SortMode sortKey = null;

        if (menuId == R.id.menu_sort_by_wifi_blocked) {
            sortKey = AppUsageAdapter.SortMode.REQUESTS;

        } else if (menuId == R.id.menu_sort_by_name) {
            sortKey = AppUsageAdapter.SortMode.NAME;

        } else {
            // Unknown ids become 0, so the block below is skipped and nothing changes.
            menuId = 0;
        }

        final int actionIconQuality = AppSettings.defaultImageQualityLevel;

        if (menuId != 0) {
            sortMode = menuId;
            smartMenu.setItemChecked(sortMode, true);
            setActionIcon(actionIconQuality);
            // Only the sort key changes here; the styles set in onCreate stay as they are.
            adapter.setSortMode(sortKey);

            AppSettings appSettings = AppSettings.getInstance(getContext());
            // Saved under the privacy key with the same index mapping the mobile list uses.
            appSettings.sortModePrivacyBlocking.setValue(NetworkFilters.indexFromMenuId(sortMode));
        }
    }

    /**
     * Puts adapter position 2 at the top edge; does nothing before the view exists or with another
     * layout manager.
     */
    public void scrollToHeader() {
        if (recyclerView != null) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(2, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppSettings settings = AppSettings.getInstance(getContext());
        sortMode = NetworkFilters.menuIdFromIndex(settings.sortModePrivacyBlocking.getValue(), R.id.menu_sort_by_wifi_blocked);

        // Created here, after super.onCreate has made iconCache and before onCreateView attaches
        // it.
        adapter = new RequestsAdapter(getContext(), iconCache);
        // In RequestsAdapter this registers the config listener; onDestroy removes it.
        adapter.setHost(null);
        adapter.startTrafficLoader();
        adapter.setSortMode(getSortKey(sortMode));
        // Same low-risk drawable for both states, told apart only by primary versus secondary
        // colour.
        adapter.loadStyles(R.drawable.ic_risk_low, primaryStyle, R.drawable.ic_risk_low, secondaryStyle);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        initSmartMenu(menu, R.layout.smart_menu_requests);
        onItemSelected(sortMode);
    }

    /**
     * Static, so it holds no fragment reference and works only through the context passed in.
     */
    static class RequestsAdapter extends app.apps.AppUsageAdapter implements ConfigLoader.ConfigListener {
        /**
         * The seven risk icons are tinted once in the constructor and reused by getBackgroundFor
         * for every row.
         */
        private final Drawable highIconPrimary;
        private final Drawable mediumIconPrimary;
        private final Drawable lowIconPrimary;

        private final Drawable highIconSecondary;
        private final Drawable mediumIconSecondary;
        private final Drawable lowIconSecondary;
        private final Drawable blockedIcon;

        RequestsAdapter(Context context, AppIconCache iconCache) {
            super(context, iconCache);
            setShowHeader(true);
            // No checkboxes; header counts use the active and inactive app count strings.
            showCheckboxes = false;
            inactiveCountFormat = R.string.inactive_apps_count;
            activeCountFormat = R.string.active_apps_count;
            highIconPrimary = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_high, R.dimen.list_icon_size, primaryStyle);
            mediumIconPrimary = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_medium, R.dimen.list_icon_size, primaryStyle);
            lowIconPrimary = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_low, R.dimen.list_icon_size, primaryStyle);
            highIconSecondary = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_high, R.dimen.list_icon_size, secondaryStyle);
            mediumIconSecondary = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_medium, R.dimen.list_icon_size, secondaryStyle);
            lowIconSecondary = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_low, R.dimen.list_icon_size, secondaryStyle);
            blockedIcon = DrawableHelper.getTintedDrawable(context, R.drawable.ic_risk_excluded, R.dimen.list_icon_size, secondaryStyle);
        }

        @Override
        protected void onItemClick(AppManager.AppInfo item) {
            // Every row opens the same action intent; the clicked item is not used.
            context.startActivity(BoostNotificationManager.getActionIntent(context));
        }

        @Override
        protected View createCustomView(LayoutInflater inflater, ViewGroup parent) {
            @SuppressWarnings("UnnecessaryLocalVariable") final EmptyStateView emptyStateView = new EmptyStateView(context);

            // Checked each time the empty view is built, so availability at that moment picks the
            // message.
            final int message = CountryManager.isAvailable() ?
                    R.string.no_requests_message : R.string.no_requests_message_unavailable;

            emptyStateView.setTitleVisible(false);
            emptyStateView.setMessage(message);
            emptyStateView.setIconWithTint(R.drawable.ic_no_requests, R.color.primary);

            return emptyStateView;
        }

        @Override
        protected boolean setItemSelected(final AppManager.AppInfo item, final boolean allow, boolean deferred) {
            // Apps whose host is allowed are locked: the change is refused with false, and the
            // toast is shown only when not deferred.
            if (UiUtils.isHostAllowed(item)) {
                if (!deferred) {
                    Toast.makeText(ActivityUtils.createThemedContext(context),
                            context.getString(R.string.protection_locked_toast),
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            // The allow flag is passed straight through; when deferred, no toast is shown for this
            // item.
            item.setWifiBlocked(allow);
            if (!deferred) {
                if (allow) {
                    Toast.makeText(ActivityUtils.createThemedContext(context),
                            context.getString(R.string.protection_on_toast, item.getLabel()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActivityUtils.createThemedContext(context),
                            context.getString(R.string.protection_off_toast, item.getLabel()),
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        @Override
        protected boolean isItemVisible(AppManager.AppInfo item) {
            // Locked apps are left out of the list entirely.
            return !UiUtils.isHostAllowed(item);
        }

        @Override
        public void onConfigChanged() {
            // A config change can alter which hosts are allowed, and with it visibility, subtitles
            // and icons, so every row is redrawn.
            notifyDataSetChanged();
        }

        @Override
        public void setHost(Object data) {
            super.setHost(data);
            RulesManager.getInstance(context).getConfigLoader().addListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            RulesManager.getInstance(context).getConfigLoader().removeListener(this);
        }

        @Override
        protected boolean isActive(AppManager.AppInfo item) {
            // Locked apps are never active, whatever the item itself reports.
            return item.isActive() && !UiUtils.isHostAllowed(item);
        }


        @Override
        protected CharSequence getSubtitle(AppManager.AppInfo item) {
            if (UiUtils.isHostAllowed(item)) {
                return context.getString(R.string.protection_locked_subtitle);
            }
            final boolean active = isActive(item);
            // The stats lookup gets true for inactive rows; the level picked from those stats
            // supplies the subtitle string.
            return StringUtils.resolveString(getStats(item.getId(), !active).pickLevel().labelRes);
        }

        @Override
        Drawable getBackgroundFor(AppManager.AppInfo item, boolean activeColor) {
            if (UiUtils.isHostAllowed(item)) {
                return blockedIcon;
            }
            // HIGH and MEDIUM get their own icons and any other level falls back to low;
            // activeColor picks primary or secondary, so MEDIUM with activeColor false returns
            // mediumIconSecondary.
            switch (getStats(item.getId(), !activeColor).pickLevel().level) {
                case HIGH:
                    return activeColor ? highIconPrimary : highIconSecondary;

                case MEDIUM:
                    return activeColor ? mediumIconPrimary : mediumIconSecondary;

                default:
                    return activeColor ? lowIconPrimary : lowIconSecondary;

            }
        }
    }
}
