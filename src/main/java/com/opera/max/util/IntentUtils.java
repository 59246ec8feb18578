/*
 * Builds and starts intents for system settings, app launching, store pages and text sharing. Most
 * helpers add FLAG_ACTIVITY_NEW_TASK so they can be called from a context that is not an activity.
 * openStorePage and shareText catch failures to start an activity and show a short toast instead
 * of throwing. createSettingsIntent and createLaunchIntent return null when nothing can handle the
 * request, so callers must check the result.
 */
package com.opera.max.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.UrlLauncher;

import res.Strings;

import com.opera.max.web.AppManager;
import com.opera.max.webapps.WebAppUtils;

public abstract class IntentUtils extends UrlLauncher {

	public static Intent createSettingsIntent(Context context, String action, String fragmentArgs) {
		Intent intent = new Intent(action);
		// An empty or null fragmentArgs adds no extras; otherwise the value is nested in a Bundle
		// under the settings extra keys.
		if (!StringUtils.isEmpty(fragmentArgs)) {
			Bundle args = new Bundle();
			args.putString(":settings:fragment_args_key", fragmentArgs);
			intent.putExtra(":settings:show_fragment_args", args);
		}
		// CLEAR_TASK together with NEW_TASK clears any existing task of the target before the
		// settings screen opens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PackageManager pm = context.getPackageManager();
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Null when no activity matches the intent as a default, so callers never start an intent
		// that would fail to resolve.
		return (info != null) ? intent : null;
	}

	public static Intent getLaunchIntent(Context context, AppManager appManager, String packageName) {
		return createLaunchIntent(context, appManager, packageName);
	}

	public static Intent createLaunchIntent(Context context, AppManager appManager, String packageName) {
		if (packageName == null)
			return null;

		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);

		// No regular launcher entry: fall back to the web app launcher if this is a web app
		if (intent == null && appManager != null) {
			AppManager.AppInfo appInfo = appManager.findAppByPackage(packageName, 0);
			if (appInfo != null) {
				if (appInfo.isWebApp()) {
					intent = WebAppUtils.WebAppLauncherActivity.getIntent(context, appInfo.getWebAppEntry().config.getId(), true, "other");
				}
			}
		}

		if (intent != null) {
			// setFlags replaces any flags already on the launcher or web-app intent, leaving only
			// NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}

	public static void openStorePage(Context context, String packageName) {
		boolean success = false;

		String url = "market://details?id=" + packageName;
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PackageManager pm = context.getPackageManager();
		// The market scheme is tried only when some installed activity resolves it.
		ComponentName cn = intent.resolveActivity(pm);
		if (cn != null) {
			try {
				context.startActivity(intent);
				success = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// Reached when no market handler exists or starting it threw; the web store page is opened
		// in a viewer instead.
		if (!success) {
			url = "https://play.google.com/store/apps/details?id=" + packageName;
			uri = Uri.parse(url);

			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			try {
				context.startActivity(intent);
				success = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// The toast appears only when both attempts failed; getUiContext supplies the context for
		// it.
		if (!success) {
			Toast.makeText(ActivityUtils.getUiContext(context),
					context.getString(Strings.failed_to_open_google_play),
					Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareApp(Context context) {
		shareText(context,
				context.getString(Strings.share_app_title),
				context.getString(Strings.app_name),
				context.getString(Strings.share_app_text));
	}

	public static void shareText(Context context, String title, String subject, String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		try {
			// NEW_TASK is added to the chooser intent, which is the one actually started.
			context.startActivity(Intent.createChooser(sendIntent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Throwable t) {
			t.printStackTrace();
			Toast.makeText(ActivityUtils.getUiContext(context),
					context.getString(Strings.failed_to_open_google_play),
					Toast.LENGTH_SHORT).show();
		}
	}

	/** Lets the intent start its activity from any context, an activity's or not. */
	public static void prepare(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Sends the feedback text, with the device information that was collected last if asked. */
	public static void startFeedback(Context context, String text, boolean attachDeviceInfo) {
		String deviceInfo = DeviceInfoCollector.getCollectedInfo();
		if (attachDeviceInfo && deviceInfo != null) {
			// Null device info leaves the text unchanged; otherwise the info follows a blank line.
			text = text + "\n\n" + deviceInfo;
		}
		// The app name serves as both the chooser title and the subject.
		shareText(context, context.getString(Strings.app_name), context.getString(Strings.app_name), text);
	}
}
