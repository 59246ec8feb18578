/*
 * Alerts the user about one app's background data usage, either as this activity or as a
 * notification, with actions to block that app's background data or to ignore it. show starts the
 * activity with the app ID, byte count and data mode as extras. When called from a background
 * thread, it instead hands its arguments to an AlertRunnable on the main thread. showAlertInternal
 * builds the notification instead of the activity. bindIntent reads the extras on creation and on
 * every new intent.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.resources.ColorRes;
import resources.DrawableRes;
import resources.LayoutRes;
import app.resources.ResourceIds;
import resources.StringRes;
import app.ui.ActivityUtils;
import app.ui.listeners.BaseActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.MainThread;
import analytics.Analytics;
import analytics.AnalyticsEvent;

public class BackgroundUsageAlertActivity extends BaseActivity {
	/**
	 * Written only in onCreate and onDestroy, and volatile so isVisible sees the latest write from
	 * any thread. If two instances overlap, destroying either one makes it false.
	 */
	private static volatile boolean visible;
	/**
	 * Taken from the "bad_app_id" extra; -1 when the extra or the whole intent is missing, which
	 * makes bindIntent finish the activity.
	 */
	private int appId;
	private TextView blockButton;
	private TextView ignoreButton;
	private TextView messageView;

	public static void onBlockClicked(BackgroundUsageAlertActivity activity, View view) {
		activity.blockAppAndClose(view);
	}

	public static void onIgnoreClicked(BackgroundUsageAlertActivity activity, View view) {
		activity.ignoreAndClose(view);
	}

	public static void showAlertInternal(Context context, DataMode dataMode, int appId, long bytesSaved) {
		postAlert(context, dataMode, appId, bytesSaved);
	}

	/**
	 * Starts the main screen through getBackgroundDataIntent with a one-element int array under
	 * "appIdsToBlockBackgroundData"; nothing is blocked here.
	 */
	public static void blockAppBackgroundData(Context context, int appId) {
		int[] appIds = {appId};
		Intent intent = BoostNotificationManager.getBackgroundDataIntent(context);
		intent.putExtra("appIdsToBlockBackgroundData", appIds);
		ActivityUtils.startActivitySafely(context, intent);
	}

	public static void ignoreApp(Context context, int appId) {
		BackgroundUsageMonitor.getInstance(context).ignore(appId);
	}

	public static boolean isVisible() {
		return visible;
	}

	private void blockAppAndClose(View v) {
		BackgroundUsageAlertActivity.blockAppBackgroundData(this, appId);
		finish();
	}

	/**
	 * finish only schedules the close, so ignoreApp still runs with this activity as a usable
	 * context.
	 */
	private void ignoreAndClose(View v) {
		finish();
		ignoreApp(this, appId);
	}

	private static void postAlert(Context context, DataMode dataMode, int appId, long bytesSaved) {
		buildAlertNotification(context, dataMode, appId, bytesSaved);
	}

	/**
	 * A null intent or a negative or missing ID closes the activity without touching the views;
	 * absent usage falls back to 0 bytes and an absent data mode to Mobile.
	 */
	private void bindIntent(Intent intent) {
		appId = intent != null ? intent.getIntExtra("bad_app_id", -1) : -1;
		if (appId < 0) {
			finish();
		} else {
			long bytesSaved = intent.getLongExtra("bad_app_usage", 0L);
			DataMode filterDataMode = DataMode.fromIntent(intent, DataMode.Mobile);
			blockButton.setOnClickListener((new AlertClickListener(this)));
			ignoreButton.setOnClickListener(new AlertCancelListener(this));
			// buildAlertNotification uses this same call, with true, as the notification body and
			// the false form as its title.
			messageView.setText(BackgroundUsageMonitor.UsageRanker.buildMessage(this, appId, bytesSaved, filterDataMode, true), TextView.BufferType.SPANNABLE);
		}
	}

	public static void show(Context context, DataMode dataMode, int appId, long bytesSaved) {
		if (appId < 0) {
			return;
		}

		if (Clock.isBackgroundThread()) {
			MainThread.getInstance().getHandler().post(new AlertRunnable(context, dataMode, appId, bytesSaved));
			return;
		}

		Intent intent = new Intent(context, BackgroundUsageAlertActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dataMode.writeTo(intent);
		intent.putExtra("bad_app_id", appId);
		intent.putExtra("bad_app_usage", bytesSaved);
		ActivityUtils.startActivitySafely(context, intent);
	}

	/**
	 * The app's icon is drawn into an iconSize by iconSize bitmap, using the platform's
	 * notification large-icon height.
	 */
	private static void buildAlertNotification(Context context, DataMode dataMode, int appId, long bytesSaved) {
		CharSequence title = BackgroundUsageMonitor.UsageRanker.buildMessage(context, appId, bytesSaved, dataMode, false);
		CharSequence message = BackgroundUsageMonitor.UsageRanker.buildMessage(context, appId, bytesSaved, dataMode, true);
		Resources res = context.getResources();
		int iconSize = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		Bitmap largeIcon = ActivityUtils.drawableToBitmap(res, UiUtils.loadDrawable(context, appId), iconSize, iconSize);
		NotificationHelper.getInstance().showOverlayAlternative("tag.bg.usage.alert", appId, ColorRes.bg_usage_alert_accent,
				DrawableRes.bg_usage_alert_icon, largeIcon, context.getString(StringRes.bg_usage_alert_title), title,
				NotificationHelper.NotificationReceiver.bgUsageBlockIntent(context, appId), context.getString(StringRes.primary_action_label),
				NotificationHelper.NotificationReceiver.bgUsageIgnoreIntent(context, appId),
				context.getString(StringRes.secondary_action_label), true, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		visible = true;
		setContentView(LayoutRes.bg_usage_alert_activity);
		messageView = (TextView) findViewById(ResourceIds.bg_usage_alert_message);
		blockButton = (TextView) findViewById(ResourceIds.bg_usage_alert_block);
		ignoreButton = (TextView) findViewById(ResourceIds.bg_usage_alert_ignore);
		bindIntent(getIntent());
		// Runs even after bindIntent has called finish with appId -1, so the event is logged only
		// when AppManager finds an app for the ID.
		if (AppManager.getInstance(this).getAppByUid(appId) != null)
			Analytics.logEvent(AnalyticsEvent.BG_USAGE_ALERT_ACTIVITY_DISPLAYED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		visible = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		bindIntent(intent);
	}
}
