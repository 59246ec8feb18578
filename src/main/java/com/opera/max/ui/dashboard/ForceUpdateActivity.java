/*
 * Blocks the app behind an update prompt when ForceUpdateManager requires an update. Its update
 * button opens this package's store listing, and back postpones the update by sending the task to
 * the background. Both the agree and postpone paths record a FORCE_UPDATE_REQUESTED analytics
 * event with the chosen action.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.listeners.ActivityHooks;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ForceUpdateClickListener;
import res.LayoutIds;
import res.ViewIds;
import app.ui.ActivityUtils;

import com.opera.max.web.ForceUpdateManager;

public class ForceUpdateActivity extends BaseActivity {

	/**
	 * Returns true when it started the update screen, so the caller can stop its own flow.
	 */
	public static boolean launchIfRequired(Context context) {
		if (ForceUpdateManager.isForceUpdateRequired()) {
			// Launch the force update activity
			Intent forceUpdateIntent = new Intent(context, ForceUpdateActivity.class);
			ActivityUtils.startActivitySafely(context, forceUpdateIntent);
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean handled = ActivityHooks.isHandled(getIntent());
		// When ActivityHooks reports the intent as handled, outside-touch finishing and the back
		// override are both left at their defaults.
		if (!handled) {
			setFinishOnTouchOutside(false);
		}
		setContentView(LayoutIds.force_update_activity);

		String packageName = getPackageName();

		TextView updateButton = (TextView)findViewById(ViewIds.update_button);
		updateButton.setOnClickListener(new ForceUpdateClickListener(this, packageName));

		// Back press postpones the update and moves the task to the background.
		if (!handled) {
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					recordAction(AnalyticsParam.UserAction.POSTPONED);
					moveTaskToBack(true);
				}
			});
		}
	}

	/**
	 * Static entry point taking the activity explicitly, so a separate click listener object can
	 * reach openStore.
	 */
	public static void onUpdateClick(final ForceUpdateActivity host,
                                     final String packageName, final View v) {
		host.openStore(packageName, v);
	}

	private void openStore(String packageName, View view) {
		recordAction(AnalyticsParam.UserAction.AGREED);
		String url = "market://details?id=" + packageName;
		try {
			// Tries the store app's scheme first; any failure, such as no activity handling it,
			// falls back to the web store page.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Throwable t) {
			String contentURL = "http://play.google.com/store/apps/details?id=" + packageName;
			Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentURL));
			ActivityUtils.startActivitySafely(this, defaultIntent);
		}
	}

	private void recordAction(AnalyticsParam.UserAction action) {
		Analytics.newEvent(AnalyticsEvent.FORCE_UPDATE_REQUESTED)
				.with(AnalyticsParam.USER_ACTION, action)
				.send();
	}

}
