/*
 * App list card of apps ranked by background data use on both mobile and Wi‑Fi carriers. The
 * filter keeps apps that AppBlockManager.isBlockedApp accepts and that the user has not dismissed.
 * Dismissals go into a static store shared by every instance; it is loaded lazily from settings
 * and saved on onDestroy. Both the list rule and the report rule show the card only when usage
 * access is granted and WebWhitelistManager reports no mobile rule for 0. Toggling an app sets
 * both of its blocked flags together, so isAppChecked reads them as one state.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.web.AppBlockManager;
import com.opera.max.web.AppManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebWhitelistManager;
import app.ui.ActivityUtils;
import res.Dimens;
import res.Drawables;
import res.Strings;

public class BgDataTopAppsCard extends AppListCard {
    /**
     * Static, so all instances share one dismissed set; null until first use by getIgnoredApps.
     */
    private static AppListCard.DismissedAppsStore ignoredApps;

    private static AppListCard.DismissedAppsStore getIgnoredApps() {
        if (ignoredApps == null) {
            // Seeded from the persisted appsIgnoredForTopBgData setting the first time any
            // instance needs it.
            ignoredApps = new AppListCard.DismissedAppsStore(SettingsFacade.getSettings().appsIgnoredForTopBgData);
        }
        return ignoredApps;
    }

    private static final AppListCard.AppsFilter backgroundFilter = new AppListCard.AppsFilter() {
        @Override
        public boolean accepts(AppManager.AppInfo appInfo) {
            // An app must pass both tests; a dismissed uid is dropped even if it is otherwise
            // accepted.
            return !getIgnoredApps().isDismissed(appInfo.getUid()) && AppBlockManager.isBlockedApp(appInfo);
        }

        @Override
        public WebUsage.UsageFilter getStats() {
            // Counts only usage made while the app was in the background, across the carriers of
            // DataMode.Both.
            return WebUsage.UsageFilter.forCarriersAndType(DataMode.Both.getCarriers(), WebUsage.ProcessState.BACKGROUND);
        }
    };
    /**
     * Shared by both rules below, so the list card and the report card load apps through the same
     * filter.
     */
    private static final AppListCard.AppsLoader filterWrapper = new AppListCard.AppsLoader(backgroundFilter);
    public static final CardRegistry.CardItem showRule = new AppListCard.CardType(BgDataTopAppsCard.class, filterWrapper) {
        @Override
        protected boolean shouldShow(Context context, CardRegistry.CardState cardState) {
            // Equivalent to negating the OR: hidden when usage access is missing or a mobile rule
            // exists.
            return (UsageAccessHelper.getInstance().isPermissionMissing() || WebWhitelistManager.getOrCreate(context).hasMobileRule(0)) ? false : true;
        }
    };
    public static final CardFactory.CardProvider showReportRule = new AppListCard.SmallCardType(BgDataTopAppsCard.class, filterWrapper) {
        @Override
        protected boolean shouldShow(Context context, ReportActivity.ReportParams reportParams) {
            // Same test as showRule, so the card's availability matches on the list and report
            // screens.
            return (UsageAccessHelper.getInstance().isPermissionMissing() || WebWhitelistManager.getOrCreate(context).hasMobileRule(0)) ? false : true;
        }
    };

    @Keep
    public BgDataTopAppsCard(Context context) {
        this(context, null);
    }

    public BgDataTopAppsCard(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BgDataTopAppsCard(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public BgDataTopAppsCard(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    protected Drawable getAppInfoIcon() {
        return DrawableHelper.getTintedDrawable(getContext(), Drawables.ic_background_data, Dimens.compound_icon_size, AppListCard.textColorId);
    }

    @Override
    protected boolean isAppChecked(AppManager.AppInfo appInfo) {
        // Null gives false, and an app counts as checked only when neither blocked flag is set.
        return (appInfo == null || appInfo.isBlocked(false) || appInfo.isBlocked(true)) ? false : true;
    }

    @Override
    protected void onAppClicked(AppManager.AppInfo appInfo) {
        if (appInfo != null) {
            Context context = getContext();
            // Opens app details showing foreground and background bytes, starting at the beginning
            // of this card's time span.
            AppDetailsActivity.launch(context, ConnectivityMonitor.getInstance(context).getTimelineType(), StatsDisplayUtils.DisplayVariant.FG_AND_BG, StatsDisplayUtils.DisplayFormat.BYTES, appInfo.getId(), getTimeSpan().getStart(), true);
        }
    }

    @Override
    protected void onAppRemoved(AppManager.AppInfo appInfo) {
        if (appInfo != null) {
            // Only marks the uid in memory; the change reaches settings when onDestroy calls save.
            getIgnoredApps().markDismissed(appInfo.getUid());
            Toast.makeText(ActivityUtils.createThemedContext(getContext()), getContext().getString(Strings.app_hidden_from_list_toast, appInfo.getLabel()), 0).show();
        }
    }

    @Override
    protected void onAppToggled(AppManager.AppInfo appInfo, boolean enabled) {
        if (appInfo != null) {
            // Both flags are written with the same value; for example, enabling sets both to
            // false, so isAppChecked then returns true.
            appInfo.setBlocked(!enabled, true);
            appInfo.setBlocked(!enabled, false);
            if (enabled) {
                Toast.makeText(ActivityUtils.createThemedContext(getContext()), getContext().getString(Strings.app_toggle_on_toast, appInfo.getLabel()), 0).show();
            } else {
                Toast.makeText(ActivityUtils.createThemedContext(getContext()), getContext().getString(Strings.app_toggle_off_toast, appInfo.getLabel()), 0).show();
            }
        }
    }

    @Override
    protected int getIconResource() {
        return Drawables.ic_background_data;
    }

    @Override
    protected CharSequence getTitle() {
        return getContext().getString(Strings.bg_data_top_apps_title);
    }

    @Override
    protected CharSequence getExpandedMessage() {
        return getContext().getString(Strings.bg_data_top_apps_expanded_message);
    }

    @Override
    protected CharSequence getCollapsedMessage() {
        return getContext().getString(Strings.bg_data_top_apps_collapsed_message);
    }

    @Override
    protected AppListCard.AppsFilter getAppsFilter() {
        return backgroundFilter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves only when some instance created the store; the store is static, so any instance's
        // destroy persists dismissals from all of them.
        if (ignoredApps != null) {
            ignoredApps.save();
        }
    }
}
