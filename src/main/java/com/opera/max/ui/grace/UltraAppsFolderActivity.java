/*
 * Shows a grid of the web apps that are installed, not hidden and not disabled, or an empty-state
 * text when there are none. onCreate builds AppsAdapter, which loads, filters and sorts the apps
 * and chooses whether the grid or the empty text is visible. folderGrid and emptyView must
 * therefore be assigned before the adapter is created. While the screen is resumed, a badge
 * listener redraws the grid whenever the total badge count changes. A tap on a cell goes through
 * AppItemClickListener to launchApp, which starts the app and sends an analytics event.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import com.opera.max.global.R;
import app.ui.listeners.BaseActivity;
import com.opera.max.ui.v2.IntentLauncher;
import com.opera.max.ui.dashboard.LauncherGrid;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppUtils;
import com.opera.max.webapps.WebAppManager.WebAppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UltraAppsFolderActivity extends BaseActivity {
    private LauncherGrid folderGrid;
    private AppsAdapter adapter;
    private TextView emptyView;
    /**
     * Starts at -1 so the first refreshBadges call redraws the grid, unless the total is also -1.
     */
    private int badgeCount = -1;

    private final WebAppBadges.BadgeListener badgeListener = new WebAppBadges.BadgeListener() {
        @Override
        public void onBadgesChanged() {
            refreshBadges();
        }
    };

    private void refreshBadges() {
        // The listener and onResume can call this before the adapter exists.
        if (adapter == null)
            return;

        // Only the sum is compared, so a change that keeps it equal, such as one badge moving from
        // one app to another, does not trigger a redraw.
        int currentBadgeCount = WebAppBadges.getInstance().getTotalBadgeCount();
        if (currentBadgeCount != this.badgeCount) {
            this.badgeCount = currentBadgeCount;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When no launch intent is found, nothing is launched and no event is sent. The analytics name
     * is the web app config name when an entry exists, and the label otherwise.
     */
    static void launchApp(Context context, AppManager.AppInfo appInfo) {
        Intent intent = IntentUtils.getLaunchIntent(context, AppManager.getInstance(context), appInfo.getPackageName());
        if (intent != null) {
            IntentLauncher.launch(context, intent);
            WebAppEntry webAppInfo = appInfo.getWebAppEntry();
            Analytics.createEvent(AnalyticsEvent.ULTRA_FOLDER_APPS_APP_LAUNCHED)
                    .add(AnalyticsParam.APP_NAME, webAppInfo != null ? webAppInfo.config.name : appInfo.getLabel())
                    .send();
        }
    }

    /**
     * Stores itself as the view's tag, so findViewById runs only once per inflated cell.
     */
    private static class ViewHolder {
        public final TextView name;
        public final AppCompatImageView icon;
        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            icon = (AppCompatImageView) view.findViewById(R.id.icon);
            view.setTag(this);
        }
    }

    /**
     * Inner, non-static class because its constructor sets the visibility of the activity's
     * folderGrid and emptyView.
     */
    public class AppsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<AppManager.AppInfo> apps;
        private AppIconCache iconLoader;

        public AppsAdapter(Context context, WebAppUtils.WebAppFilter filter) {
            inflater = LayoutInflater.from(context);
            iconLoader = new AppIconCache(context, 20);
            apps = loadApps(context, filter);
            // Visibility is decided only here; the list is not reloaded later, so apps installed
            // while the screen is open are not shown.
            folderGrid.setVisibility(apps.isEmpty() ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
        }
        
        /**
         * Keeps only apps that have a web app entry whose config is installed, not hidden, not
         * disabled and in a category the filter matches.
         */
        private List<AppManager.AppInfo> loadApps(Context context, WebAppUtils.WebAppFilter filter) {
            ArrayList<AppManager.AppInfo> appInfos = new ArrayList<>();

            SparseArray<AppManager.AppInfo> appInfoSparseArray = AppManager.getInstance(context).getApps();

            for (int i = 0; i < appInfoSparseArray.size(); i++) {
                AppManager.AppInfo appInfo = appInfoSparseArray.valueAt(i);
                WebAppEntry webAppInfo = appInfo.getWebAppEntry();
                if (webAppInfo == null || !WebAppUtils.isInstalled(webAppInfo.config) || webAppInfo.config.isHidden() || webAppInfo.config.isDisabled())
                    continue;

                if (!WebAppUtils.WebAppFilter.matches(filter, webAppInfo.config.category))
                    continue;

                appInfos.add(appInfo);
            }

            // Web apps by their order, then by name, then by id.
            Collections.sort(appInfos, new Comparator<AppManager.AppInfo>() {
                @Override
                public int compare(AppManager.AppInfo lhsAppInfo, AppManager.AppInfo rhsAppInfo) {
                    WebAppEntry lhsWebAppInfo = lhsAppInfo.getWebAppEntry();
                    WebAppEntry rhsWebAppInfo = rhsAppInfo.getWebAppEntry();
                    // loadApps keeps only apps with a web app entry, so both are non-null here.
                    // Equal orders fall through to a case-insensitive label compare. For example,
                    // "Mail" and "mail" tie there and are then ordered by id.
                    if (lhsWebAppInfo != null && rhsWebAppInfo != null &&
                            lhsWebAppInfo.config.order != rhsWebAppInfo.config.order) {
                        return Clock.compare(lhsWebAppInfo.config.order, rhsWebAppInfo.config.order);
                    } else {
                        int nameCompare = lhsAppInfo.getLabel().compareToIgnoreCase(rhsAppInfo.getLabel());
                        if (nameCompare == 0) {
                            return Clock.compare(lhsAppInfo.getId(), rhsAppInfo.getId());
                        } else {
                            return nameCompare;
                        }
                    }
                }
            });

            // Calls getIcon for every app before the grid is drawn and discards the result;
            // getView asks again for each cell.
            for (AppManager.AppInfo appInfo : appInfos) {
                iconLoader.getIcon(appInfo.getId());
            }

            return appInfos;
        }

        /**
         * A recycled cell already carries its holder in its tag; a new cell gets one, which the
         * ViewHolder constructor attaches as the tag.
         */
        ViewHolder getViewHolder(View view) {
            if (view.getTag() != null) {
                return (ViewHolder) view.getTag();
            } else {
                return new ViewHolder(view);
            }
        }

        public AppManager.AppInfo getAppInfo(int position) {
            return apps.get(position);
        }

        public void clearIconCache() {
            iconLoader.clearCache();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, not the app id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the grid offers no recycled cell to reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ultra_apps_folder_item, parent, false);
            }
            final Context context = convertView.getContext();
            final AppManager.AppInfo appInfo = getAppInfo(position);
            final ViewHolder viewHolder = getViewHolder(convertView);
            final WebAppEntry webAppInfo = appInfo.getWebAppEntry();
            // A web app's config display name takes priority over the package label.
            viewHolder.name.setText(webAppInfo != null ? webAppInfo.config.getDisplayName(context, false) : appInfo.getLabel());

            Drawable iconDrawable = iconLoader.getIcon(appInfo.getId());
            // The badged icon is rebuilt on every bind, which is why notifyDataSetChanged in
            // refreshBadges is enough to update the badges.
            viewHolder.icon.setImageDrawable(WebAppBadges.getInstance().getBadgedIcon(context, iconDrawable, appInfo, false));

            return convertView;
        }
    }

    /**
     * A tap outside the folder panel closes the screen; taps on the panel itself are consumed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ultra_apps_folder_activity);
        findViewById(R.id.close).setOnClickListener(new CloseClickListener(this));
        findViewById(R.id.ultra_apps_folder_panel).setOnClickListener(new NoopClickListener(this));
        folderGrid = (LauncherGrid) findViewById(R.id.grid);
        emptyView = (TextView) findViewById(R.id.ultra_apps_folder_empty);
        // A null filter is passed, and this must come after folderGrid and emptyView are assigned,
        // because the constructor uses both.
        adapter = new AppsAdapter(this, null);
        folderGrid.setAdapter(adapter);
        folderGrid.setOnItemClickListener(new AppItemClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Badge updates are listened to only while the screen is resumed.
        WebAppBadges.getInstance().removeListener(badgeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebAppBadges.getInstance().addListener(badgeListener);
        // Catches badge changes made while the listener was removed during pause.
        refreshBadges();
    }
}
