/*
 * Offers to switch on autopilot savings for one app, with the package name arriving in an intent
 * extra from a launch outside any activity. onCreate looks up the app and its cached savings rate,
 * and finishes at once if the app is not found or the rate is below 0.1. Otherwise it fills the
 * layout with the app's name, icon and formatted rate, and tints the views with the icon's
 * dominant color. Each of the three buttons logs an analytics event with the package name and then
 * finishes. Dismiss also tells AppBlocker to dismiss the package, and try enables autopilot and
 * opens the splash screen.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.listeners.SavingsRateCache;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AppBlocker;
import com.opera.max.web.AppManager;
import com.opera.max.ui.dashboard.UltraAppSplashActivity;

import java.util.Map;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

public class AutopilotOverlayActivity extends BaseActivity {
	private String packageName;
	private AppManager.AppInfo appInfo;

	/**
	 * Adds the package name to the base parameters, so events for this screen carry the app;
	 * packageName stays null until onCreate reads the extra.
	 */
	@Override
	protected Map<AnalyticsParam, String> getEventParams() {
		Map<AnalyticsParam, String> params = super.getEventParams();
		params.put(AnalyticsParam.APP_PACKAGE_NAME, packageName);
		return params;
	}

	public static void start(String packageName) {
		Context c = BoostApplication.getAppContext();
		Intent i = new Intent(c, AutopilotOverlayActivity.class);
		// The application context, not an activity, starts this screen, so FLAG_ACTIVITY_NEW_TASK
		// is required.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("extra.PACKAGE_NAME", packageName);
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.packageName = this.getIntent().getStringExtra("extra.PACKAGE_NAME");
		// A null lookup means the package is unknown, so the screen closes before any layout is
		// inflated.
		this.appInfo = AppManager.getInstance(this).findAppByPackage(this.packageName, 0);
		if (appInfo == null) {
			this.finish();
			return;
		}

		float saved = SavingsRateCache.getInstance().getSavingsRate(appInfo.getId());
		// A rate such as 0.05 is too small to offer, so the screen closes here without inflating
		// the layout.
		if (saved < 0.1f) {
			this.finish();
			return;
		}

		String appName =this.appInfo.getLabel();
		Drawable appIcon = AppIcons.getAppIcon(this, appInfo.getId());
		String savedFormatted = TextUtil.formatRatio(saved);
		// The color comes from the app's own icon and is reused below for the try button tint and
		// for the drone and circle images.
		int accentColor = AppIcons.getDominantColor(this, appIcon);

		setContentView(R.layout.v2_autopilot_overlay);

		TextView headerTv = (TextView) findViewById(R.id.header);
		TextView messageATv = (TextView) findViewById(R.id.message_a);
		TextView messageBTv = (TextView) findViewById(R.id.message_b);
		ImageButton closeBtn = (ImageButton) findViewById(R.id.close);
		Button dismissBtn = (Button) findViewById(R.id.dismiss);
		Button tryBtn = (Button) findViewById(R.id.tryIt);
		ImageView appIconIv = (ImageView) findViewById(R.id.app_icon);
		ImageView droneIv = (ImageView) findViewById(R.id.drone);
		ImageView circleIv = (ImageView) findViewById(R.id.circle);

		headerTv.setText(getString(R.string.v2_autopilot_overlay_header, appName));
		messageATv.setText(getString(R.string.v2_autopilot_overlay_message_a, savedFormatted, appName));
		messageBTv.setText(getString(R.string.v2_autopilot_overlay_message_b, appName));
		appIconIv.setImageDrawable(appIcon);

		ColorStateList csl = createButtonTint(accentColor);
		ViewCompat.setBackgroundTintList(tryBtn, csl);

		droneIv.setColorFilter(accentColor);
		circleIv.setColorFilter(accentColor);

		// Only the close button is null-checked, so a layout without that view still works; the
		// other views must exist.
		if (closeBtn != null) {
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClose();
				}
			});
		}

		dismissBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDismiss();
			}
		});

		tryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTry();
			}
		});
	}

	/**
	 * From Lollipop on, one color is returned for all states. Earlier versions map the pressed
	 * state to a darker color and fall back to the plain color. The empty state set matches every
	 * state and ColorStateList takes the first match, so it must stay last.
	 */
	private ColorStateList createButtonTint(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ColorStateList.valueOf(color);
		}
		return new ColorStateList(
			new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{}
			},
			new int[]{
				AppIcons.darken(color),
				color
			}
		);
	}

	private void onDismiss() {
		Analytics.event(AnalyticsEvent.AUTOPILOT_OVERLAY_DISMISS_CLICKED).put(AnalyticsParam.APP_PACKAGE_NAME, this.packageName).send();
		// This is the only difference from close: the package is also reported to
		// AppBlocker.dismiss before finishing.
		AppBlocker.getInstance(this).dismiss(this.packageName);
		this.finish();
	}

	private void onClose() {
		Analytics.event(AnalyticsEvent.AUTOPILOT_OVERLAY_CLOSE_CLICKED).put(AnalyticsParam.APP_PACKAGE_NAME, this.packageName).send();
		this.finish();
	}

	private void onTry() {
		Analytics.event(AnalyticsEvent.AUTOPILOT_OVERLAY_TRY_CLICKED).put(AnalyticsParam.APP_PACKAGE_NAME, this.packageName).send();
		// Autopilot is enabled on the app before the splash starts, so the splash runs with the
		// setting already on.
		this.appInfo.setAutopilotEnabled(true);
		UltraAppSplashActivity.startSplash(this, this.packageName, false, null);
		this.finish();
	}
}
