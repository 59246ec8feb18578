/*
 * Shows a per-app privacy summary as a dialog activity: tracker, HTTP, domain and HTTPS/DNS
 * counts, whether the app was protected, and one action button. startWithStats (from a SparseArray
 * of counters) and startWithRecord (from a timeline BlockingSegment) each pack the same
 * string-keyed extras plus a DataMode and TimeSpan. onCreate unpacks them with defaults. It then
 * resolves the app and decides whether the button opens details, opens the web app, or whitelists.
 * Last, it renders each row in protected or warning colours through setQuantityText and
 * setCountText. Public static on… methods forward to private handlers, taking the activity or
 * needed values as arguments.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import app.resources.ResourceIdsQuaternary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import model.DeviceInfo;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.TintUtils;
import app.ui.listeners.BaseActivity;

import app.dialogs.BackClickListener;
import app.dialogs.OpenDetailsListener;
import app.dialogs.OpenWebAppListener;
import app.dialogs.RestrictClickListener;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;

public class StealthAppRiskDialog extends BaseActivity {
	/**
	 * Chooses the key by isNetBypass; a missing key reads as 0.
	 */
	private static long trackersCount(boolean isNetBypass, SparseArray<Long> testResult) {
		return isNetBypass
				? testResult.get(6, 0L)
				: testResult.get(5, 0L);
	}

	private static long httpsCount(boolean isNetBypass, SparseArray<Long> testResult) {
		return isNetBypass
				? testResult.get(10, 0L)
				: testResult.get(9, 0L);
	}

	/**
	 * The selected counter (0 when missing) is passed through UidTrafficStore.decrementClamped
	 * before being returned.
	 */
	private static long domainsCount(boolean isNetBypass, SparseArray<Long> testResult) {
		return UidTrafficStore.decrementClamped(isNetBypass
				? testResult.get(14, 0L)
				: testResult.get(13, 0L));
	}

	/**
	 * Sums two counters chosen by isNetBypass. Example: bypass with key 1 = 3 and key 7 = 4 gives
	 * 7; absent keys add 0.
	 */
	private static long dnsCount(boolean isNetBypass, SparseArray<Long> testResult) {
		return (isNetBypass
				? testResult.get(1, 0L)
				: testResult.get(2, 0L))
				+
				(isNetBypass
				 ? testResult.get(7, 0L)
				 : testResult.get(8, 0L));
	}

	private void onCancelClick(View anchor) {
		finish();
	}

	public static void onCloseClick(StealthAppRiskDialog activity, View anchor) {
		activity.onCancelClick(anchor);
	}

	private static void openWebAppDetails(DeviceInfo webAppSettings, WebAppManager.WebAppEntry webAppEntry, View anchor) {
		Context context = anchor.getContext();
		// Enables the web app's settings entry before opening the web app by its package name.
		webAppSettings.enable(context, (byte) 2, true);
		WebAppUtils.openWebApp(context, webAppEntry.config.getPackageName(), "StealthAppRiskDialog");
	}

	public static void onOpenWebAppClick(DeviceInfo webAppSettings, WebAppManager.WebAppEntry webAppEntry, View anchor) {
		openWebAppDetails(webAppSettings, webAppEntry, anchor);
	}

	private void onRestrictClick(boolean canBurstRestrict, AppManager.AppInfo appInfo, boolean openSettings, View anchor) {
		Context context = anchor.getContext();

		// Whitelisting happens only for a known, non-exempt app, and the toast names it by label.
		if (canBurstRestrict) {
			appInfo.setWhitelisted(true);
			Toast.makeText(ActivityUtils.createThemedContext(context), context.getString(ResourceIds.whitelist_added_toast, appInfo.getLabel()), Toast.LENGTH_LONG).show();
		}

		if (openSettings) {
			Intent intent = BoostNotificationManager.getActionIntent20(context);
			context.startActivity(intent);
		}

		// Closes only after a whitelist with no settings screen opened. Example: canBurstRestrict
		// false, openSettings true just opens settings and leaves the dialog up; both false does
		// nothing.
		if (canBurstRestrict && !openSettings) {
			finish();
		}
	}

	public static void onActionClick(StealthAppRiskDialog activity, boolean canBurstRestrict, AppManager.AppInfo appInfo, boolean openSettings, View anchor) {
		activity.onRestrictClick(canBurstRestrict, appInfo, openSettings, anchor);
	}

	private static void openAppDetails(DataMode dataMode, int openAppId, TimeSpan timeSpan, View anchor) {
		Context context = anchor.getContext();
		// Opens app details with foreground and background traffic in bytes, starting at the
		// span's start.
		AppDetailsActivity.launch(context,
								  dataMode,
								  StatsDisplayUtils.DisplayVariant.FG_AND_BG,
								  StatsDisplayUtils.DisplayFormat.BYTES,
								  openAppId,
								  timeSpan.getStart(),
								  true);
	}

	public static void onOpenDetailsClick(DataMode dataMode, int appId, TimeSpan timeSpan, View anchor) {
		openAppDetails(dataMode, appId, timeSpan, anchor);
	}

	private void setQuantityText(int textViewId, int resourceId, int colorResId, long quantity, boolean setTextColor) {
		int color = ContextCompat.getColor(this, colorResId);
		// getQuantityString takes an int, so counts above Integer.MAX_VALUE pick the plural form
		// as 2,147,483,647. The placeholder still shows the full long, e.g. 3,000,000,000.
		int intQuantity = quantity > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) quantity;
		String format = getResources().getQuantityString(resourceId, intQuantity);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(format);
		// Swaps the literal "%1$s" in the plural string for the formatted count, coloured by a
		// span.
		StringUtils.replacePlaceholder(sb,
									  "%1$s",
									  StringUtils.formatCount(quantity),
									  new ForegroundColorSpan(color));
		TextView tv = (TextView) findViewById(textViewId);
		tv.setText(sb);
		// With setTextColor the whole line takes the colour; otherwise only the number span does.
		if (setTextColor) {
			tv.setTextColor(color);
		}
	}

	private void setCountText(int textViewId, int zeroCountResId, int manyCountResId, int colorResId, long quantity, boolean setTextColor) {
		int color = ContextCompat.getColor(this, colorResId);
		int intQuantity = quantity > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) quantity;
		String format;
		String replace;
		// Exactly 1 uses the first string with a literal "1" placeholder; every other value,
		// including 0, uses the second string with "%d". The value shown is the clamped int, not
		// the long.
		if (intQuantity == 1) {
			format = getResources().getString(zeroCountResId);
			replace = "1";
		} else {
			format = getResources().getString(manyCountResId);
			replace = "%d";
		}
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(format);
		StringUtils.replacePlaceholder(sb,
									  replace,
									  StringUtils.formatCount(intQuantity),
									  new ForegroundColorSpan(color));
		TextView tv = (TextView) findViewById(textViewId);
		tv.setText(sb);
		if (setTextColor) {
			tv.setTextColor(color);
		}
	}

	public static void startWithStats(Context context, int appId, boolean isNetBypass, DataMode dataMode, TimeSpan timeSpan, SparseArray<Long> reportedStats) {
		// Without stats nothing is launched.
		if (reportedStats == null) {
			return;
		}
		// The unprotected label is shown only for non-bypass results where the app is untracked or
		// its web app is active.
		boolean showUnprotectedAppMessage = !isNetBypass
				&&
				(
												  !AppManager.getInstance(context).isTracked(appId)
												  ||
												  UiUtils.isWebAppActive(appId));
		Intent intent = new Intent(context, StealthAppRiskDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_id", appId);
		intent.putExtra("dialog_type", isNetBypass);
		intent.putExtra("show_unprotected_label", showUnprotectedAppMessage);
		// onCreate reads these values back by key, so each key string here must match its
		// getLongExtra there.
		intent.putExtra("trackers", dnsCount(isNetBypass, reportedStats));
		intent.putExtra("http",
						isNetBypass
						?
						reportedStats.get(4, Long.valueOf(0)) :
						reportedStats.get(3, Long.valueOf(0)));
		intent.putExtra("domains", domainsCount(isNetBypass, reportedStats));
		intent.putExtra("https", httpsCount(isNetBypass, reportedStats));
		intent.putExtra("dns", trackersCount(isNetBypass, reportedStats));
		// dataMode and timeSpan are dereferenced, so both must be non-null.
		dataMode.writeTo(intent);
		timeSpan.putInto(intent);
		// Any start failure is swallowed; the caller gets no sign the dialog did not open.
		try {
			context.startActivity(intent);
		} catch (Throwable ignore) {
		}
	}

	public static void startWithRecord(Context context, TimelineBuilder.BlockingSegment record) {
		Intent intent = new Intent(context, StealthAppRiskDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean isProtected = record.getCovert().isProtectedCovert();
		// Unprotected label appears only for an unprotected record whose covert state is enabled
		// or exposed, whose group is untracked, or whose web app is active.
		boolean showUnprotectedAppMessage = !isProtected
				&&
				(
														record.getCovert().isCovertEnabledOrExposed()
													 || !AppManager.getInstance(context).isTracked(record.getGroupId())
													 || UiUtils.isWebAppActive(record.getGroupId()));
		// The protection value selects which variant each record getter below totals.
		TimelineBuilder.BlockingSegment.Protection protection = TimelineBuilder.BlockingSegment.Protection.fromFlag(isProtected);

		intent.putExtra("app_id", record.getGroupId());
		intent.putExtra("dialog_type", isProtected);
		intent.putExtra("show_unprotected_label", showUnprotectedAppMessage);
		intent.putExtra("trackers", record.getTotalBytes(protection));
		intent.putExtra("http", record.getProtectedBytes(protection));
		intent.putExtra("domains", record.getCount(protection));
		intent.putExtra("https", record.getPendingBytes(protection));
		intent.putExtra("dns", record.getExposedBytes(protection));
		// The record's covert flag chooses Mobile, otherwise Wifi.
		DataMode dataMode = record.isCovertFlag() ? DataMode.Mobile : DataMode.Wifi;
		TimeSpan timeSpan = new TimeSpan(record.getStart(), (record.getEnd()));
		dataMode.writeTo(intent);
		timeSpan.putInto(intent);
		try {
			context.startActivity(intent);
		} catch (Throwable ignore) {
		}
	}

	private void tintIcon(int imageViewId, int colorResId) {
		ImageView imageView = (ImageView) findViewById(imageViewId);
		imageView.setColorFilter(ContextCompat.getColor(this, colorResId));
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.removeActivityTransition(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds4.dialog_stealth_app_risk);
		boolean isProtected;
		boolean showUnprotectedAppMessage;
		long trackers;
		long http;
		TimeSpan timeSpan;
		long domains;
		long https;
		long dns;
		DataMode dataMode;
		int appId;

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		// Missing extras fall back to false, 0, Wifi and today's span, so a bare intent still
		// renders.
		isProtected = intent.getBooleanExtra("dialog_type", false);
		showUnprotectedAppMessage = intent.getBooleanExtra("show_unprotected_label", false);
		trackers = intent.getLongExtra("trackers", 0);
		http = intent.getLongExtra("http", 0);
		domains = intent.getLongExtra("domains", 0);
		https = intent.getLongExtra("https", 0);
		dns = intent.getLongExtra("dns", 0);
		appId = intent.getIntExtra("app_id", -3);
		dataMode = DataMode.fromIntent(intent, DataMode.Wifi);
		timeSpan = TimeSpan.fromIntent(intent, TimeSpan.today());

		View unprotectedAppLabel = findViewById(ResourceIds3.unprotected_label);
		unprotectedAppLabel.setVisibility(showUnprotectedAppMessage ? View.VISIBLE : View.GONE);
		// For an active web app the generic unprotected text is swapped for the
		// unconfigured-web-app description.
		if (showUnprotectedAppMessage && UiUtils.isWebAppActive(appId)) {
			TextView unprotectedAppLabelText = (TextView) findViewById(ResourceIds3.unprotected_label_text);
			unprotectedAppLabelText.setText(ResourceIds.web_app_unconfigured_description);
		}

		ImageView mAppIcon = (ImageView) findViewById(ResourceIds3.app_icon);
		TextView mAppName = (TextView) findViewById(ResourceIds3.app_name_text);
		AppIconCache appIconCache = new AppIconCache(this, 1);
		// A null appInfo here (no-UID id or unknown UID) leads to an unknown name and default
		// icon. It also makes webAppEntry null and both canBurstRestrict and hostAllowed false.
		AppManager.AppInfo appInfo = AppManager.isNoUid(appId)
				?
				null :
				AppManager.getInstance(this).getAppByUid(appId);
		if (appInfo == null) {
			mAppName.setText(ResourceIds.unknown_application);
			mAppIcon.setImageDrawable(appIconCache.getDefaultIcon());
		} else {
			mAppName.setText(appInfo.getLabel());
			mAppIcon.setImageDrawable(appIconCache.getIcon(appId));
		}
		WebAppManager.WebAppEntry webAppEntry = appInfo == null ? null : appInfo.getWebAppEntry();
		DeviceInfo webAppSettings = webAppEntry == null
				?
				null :
				WebAppManager.getInstance().getSettings(webAppEntry.config.key);
		boolean isWebApp = webAppEntry != null;
		((TextView) findViewById(ResourceIds3.back_button)).setOnClickListener(new BackClickListener(this));
		TextView appAllowButtonText = (TextView) findViewById(ResourceIds3.action_button);
		// Boost is offered only when the boost card is not shown and UDS is disabled.
		boolean canBoost = !UiUtils.shouldShowBoostCard(this)
				&&
				!FeatureFlags.getInstance().isUdsEnabled();
		boolean canBurstRestrict = !(appInfo == null || appInfo.isExempt());
		boolean hostAllowed = (appInfo != null && UiUtils.isHostAllowed(appInfo));
		// Example: a non-web app that is unprotected, host not allowed, canBoost false and
		// canBurstRestrict true gives false, so the whitelist button is used. With no app info
		// both flags are false and it opens details. A web app shows details unless it is
		// unprotected with settings present but disabled.
		boolean purposeIsOpenDetails = (isWebApp
				? ( isProtected|| webAppSettings == null || webAppSettings.isEnabled())
				: (isProtected || hostAllowed || (!canBoost && !canBurstRestrict)));
		if (purposeIsOpenDetails) {
			appAllowButtonText.setText(ResourceIds.details_link);
			appAllowButtonText.setOnClickListener(new OpenDetailsListener(dataMode, appId, timeSpan));
		} else if (isWebApp) {// here !isProtected && webAppSettings != null
			appAllowButtonText.setText(ResourceIds.open_web_app);
			appAllowButtonText.setOnClickListener(new OpenWebAppListener(webAppSettings, webAppEntry));
		}
		else {
			// RestrictClickListener receives canBoost as the openSettings flag of onRestrictClick.
			appAllowButtonText.setText(ResourceIds.whitelist_firewall);
			appAllowButtonText.setOnClickListener(new RestrictClickListener(this, canBurstRestrict, appInfo, canBoost));
		}
		AppCompatImageView actionLabelIcon = (AppCompatImageView) findViewById(ResourceIds3.status_icon);
		TextView actionLabelText = (TextView) findViewById(ResourceIds3.status_text);
		// Web apps have no domains row, and their totals below leave out domains and dns to match.
		if (isWebApp) {
			findViewById(ResourceIds3.domains_row).setVisibility(View.GONE);
		}
		int callingDetailsTint = ColorRes.details_text;

		if (isProtected) {
			int protectedStatusesTint = ColorRes.protected_status;
			setQuantityText(ResourceIds3.trackers_text, ResourceIdsQuaternary.protected_trackers, callingDetailsTint, trackers, false);
			setQuantityText(ResourceIds3.http_text, ResourceIdsQuaternary.protected_http, callingDetailsTint, http, false);
			if (!isWebApp) {
				setQuantityText(ResourceIds3.domains_text, ResourceIdsQuaternary.protected_domains, callingDetailsTint, domains, false);
				// The https row merges https and dns, and the summary adds all five. Example:
				// trackers 2, http 1, domains 0, https 3, dns 4 give an https row of 7 and a
				// summary of 10.
				setQuantityText(ResourceIds3.https_text, ResourceIdsQuaternary.protected_https, callingDetailsTint, https + dns, false);
				setQuantityText(ResourceIds3.summary_text, ResourceIdsQuaternary.effect_protected, protectedStatusesTint, trackers + http + domains + https + dns, true);
			} else {
				setQuantityText(ResourceIds3.https_text, ResourceIdsQuaternary.protected_https_web_app, callingDetailsTint, https, false);
				// The web-app summary counts only trackers, http and https.
				setQuantityText(ResourceIds3.summary_text, ResourceIdsQuaternary.effect_protected, protectedStatusesTint, trackers + http + https, true);
			}
			int resourceIconTint = ColorRes.protected_icon;
			tintIcon(ResourceIds3.trackers_icon, resourceIconTint);
			tintIcon(ResourceIds3.http_icon, resourceIconTint);
			tintIcon(ResourceIds3.domains_icon, resourceIconTint);
			tintIcon(ResourceIds3.https_icon, resourceIconTint);
			actionLabelIcon.setImageResource(ResourceIds2.protected_label_icon);
			TintUtils.setImageTintResource(actionLabelIcon, protectedStatusesTint);
			actionLabelText.setText(ResourceIds.app_protected);
			actionLabelText.setTextColor(ContextCompat.getColor(this, protectedStatusesTint));
		} else {
			int notProtectedStatusesTint = ColorRes.warning;
			// Status picks the first non-zero case. Example: trackers 0, http 0, domains 2 gives
			// blocked_unsecure; all zero gives blocked_https.
			int actionTextResId = trackers > 0
					? ResourceIds.blocked_tracker
					: ((http + domains) > 0 ? ResourceIds.blocked_unsecure : ResourceIds.blocked_https);
			setQuantityText(ResourceIds3.trackers_text, ResourceIdsQuaternary.not_protected_trackers, callingDetailsTint, trackers, false);
			setQuantityText(ResourceIds3.http_text, ResourceIdsQuaternary.not_protected_http, callingDetailsTint, http, false);
			if (!isWebApp) {
				setQuantityText(ResourceIds3.domains_text, ResourceIdsQuaternary.not_protected_domains, callingDetailsTint, domains, false);
				// Only this unprotected non-web row uses the one/many strings instead of a plural
				// resource.
				setCountText(ResourceIds3.https_text,
										  ResourceIds.https_count_one,
										  ResourceIds.https_count_many,
											  callingDetailsTint,
											  https + dns,
										  false);
				setQuantityText(ResourceIds3.summary_text, ResourceIdsQuaternary.effect_not_protected, notProtectedStatusesTint, trackers + http + domains + https + dns, true);
			} else {
				setQuantityText(ResourceIds3.https_text, ResourceIdsQuaternary.not_protected_https_web_app, callingDetailsTint, https, false);
				// Same reduced web-app total as in the protected branch, but in the warning
				// colour.
				setQuantityText(ResourceIds3.summary_text, ResourceIdsQuaternary.effect_not_protected, notProtectedStatusesTint, trackers + http + https, true);
			}
			int resourceIconTint = notProtectedStatusesTint;
			tintIcon(ResourceIds3.trackers_icon, resourceIconTint);
			tintIcon(ResourceIds3.http_icon, resourceIconTint);
			tintIcon(ResourceIds3.domains_icon, resourceIconTint);
			tintIcon(ResourceIds3.https_icon, resourceIconTint);
			actionLabelIcon.setImageResource(ResourceIds2.unprotected_label_icon);
			TintUtils.setImageTintResource(actionLabelIcon, notProtectedStatusesTint);
			// Unlike the protected branch's fixed text, this status varies with which counts are
			// non-zero.
			actionLabelText.setText(actionTextResId);
			actionLabelText.setTextColor(ContextCompat.getColor(this, notProtectedStatusesTint));
		}
	}
}
