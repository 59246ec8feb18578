/*
 * Lists apps with mobile data usage in an app-list card. Each app has a check that unblocks or
 * blocks it and a remove action that hides it from this card. Removed uids go into a static
 * DismissedAppsStore that all instances share; it is created lazily from settings and saved when
 * any instance is destroyed. The static filter drops those uids and limits stats to mobile
 * carriers in any process state. Both specs show the card only in mobile mode, and only when
 * hasMobileRule(0) is false.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.annotation.Keep;

import app.resources.DimenRes;
import resources.DrawableRes;
import resources.StringRes;
import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.web.AppManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebWhitelistManager;

public class MobileDataTopAppsCard extends AppListCard {
	/**
	 * Shared by every instance; built on first use by getIgnoredApps and saved in onDestroy.
	 */
	private static DismissedAppsStore ignoredAppsCache;

	private static final AppsFilter ignoredAppsFilter = new AppsFilter() {
		@Override
		public boolean accepts(AppManager.AppInfo app) {
			// Accepts an app unless onAppRemoved has marked its uid as dismissed.
			return !getIgnoredApps().isDismissed(app.getUid());
		}

		@Override
		public WebUsage.UsageFilter getStats() {
			return WebUsage.UsageFilter.forCarriersAndType(DataMode.Mobile.getCarriers(),
					WebUsage.ProcessState.ANY);
		}
	};

	private static final AppsLoader filterWrapper =
			new AppsLoader(ignoredAppsFilter);

	private static DismissedAppsStore getIgnoredApps() {
		if (ignoredAppsCache == null) {
			ignoredAppsCache =
					new DismissedAppsStore(SettingsFacade.getSettings().appsIgnoredForTopMobileData);
		}

		return ignoredAppsCache;
	}


	@Keep
	public MobileDataTopAppsCard(Context context) {
		this(context, null);
	}

	public MobileDataTopAppsCard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MobileDataTopAppsCard(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public MobileDataTopAppsCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The store is still null if nothing has called getIgnoredApps yet, in which case there is
		// nothing to save.
		if (ignoredAppsCache != null) {
			ignoredAppsCache.save();
		}
	}

	@Override
	protected boolean isAppChecked(AppManager.AppInfo app) {
		// A null app is unchecked; otherwise the app is checked exactly when isBlocked(true) is
		// false.
		return app != null && !app.isBlocked(true);
	}

	@Override
	protected void onAppClicked(AppManager.AppInfo app) {
		Context context = getContext();
		if (app != null) {
			// Opens the app's mobile usage in bytes, starting at the card's current time span.
			AppDetailsActivity.launch(context, DataMode.Mobile,
					StatsDisplayUtils.DisplayVariant.USAGE, StatsDisplayUtils.DisplayFormat.BYTES, app.getId(),
					getTimeSpan().getStart(), true);
		}
	}

	@Override
	protected void onAppRemoved(AppManager.AppInfo app) {
		if (app != null) {
			// Marking the uid makes ignoredAppsFilter reject the app from then on. The mark stays
			// in memory until an onDestroy saves the store.
			getIgnoredApps().markDismissed(app.getUid());
			Toast.makeText(ActivityUtils.createThemedContext(getContext()),
					getContext().getString(StringRes.v2_card_removed, app.getLabel()), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onAppToggled(AppManager.AppInfo app, boolean checked) {
		if (app != null) {
			// Checked means allowed, so the blocked flag is the inverse: checking unblocks,
			// unchecking blocks, and the toast wording follows.
			app.setBlocked(!checked, true);
			Context context = getContext();
			if (checked) {
				Toast.makeText(ActivityUtils.createThemedContext(context),
						context.getString(StringRes.v2_sell_toast_mobile_data_on, app.getLabel()), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ActivityUtils.createThemedContext(context),
						context.getString(StringRes.v2_sell_toast_mobile_data_off, app.getLabel()), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected int getIconResource() {
		return DrawableRes.mobileDataIcon;
	}

	@Override
	protected CharSequence getTitle() {
		return getContext().getString(StringRes.v2_common_mobile_data);
	}

	@Override
	protected CharSequence getCollapsedMessage() {
		return getContext().getString(StringRes.v2_apps_top_mobire_data_collapsed);
	}

	@Override
	protected CharSequence getExpandedMessage() {
		return getContext().getString(StringRes.v2_apps_top_mobile_data_expanded);
	}

	@Override
	protected AppsFilter getAppsFilter() {
		return ignoredAppsFilter;
	}

	@Override
	protected Drawable getAppInfoIcon() {
		return DrawableHelper.getTintedDrawable(getContext(), DrawableRes.appsIcon,
				DimenRes.iconSize, AppListCard.textColorId);
	}

	public static final CardRegistry.CardItem mobileDataAppsSpec = new CardType(MobileDataTopAppsCard.class, filterWrapper) {
		@Override
		protected boolean shouldShow(Context context, CardRegistry.CardState cardState) {
			// Only in the mobile data mode and without the mobile rule
			return !(cardState.dataMode != DataMode.Mobile
					|| WebWhitelistManager.getOrCreate(context).hasMobileRule(0));
		}
	};

	public static final CardFactory.CardProvider mobileDataReportSpec = new SmallCardType(MobileDataTopAppsCard.class, filterWrapper) {
		@Override
		protected boolean shouldShow(Context context, ReportActivity.ReportParams reportParams) {
			// Same test as the home spec, with the report's isMobile flag in place of the card
			// state's data mode.
			return reportParams.isMobile()
					&& !WebWhitelistManager.getOrCreate(context).hasMobileRule(0);
		}
	};

}
