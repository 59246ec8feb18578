/*
 * Hosts an AppsConfigFragment for choosing apps, passing the launch extras (enable buttons,
 * preselect recommended) to it as arguments. Pending changes are applied when the user leaves by
 * Up or Back, or when the fragment calls onApply. In every case this happens only if
 * BlockingDialogs does not report app management as blocked. Opening and closing use AppIcons
 * transitions, and onResume re-checks the block each time the screen comes back.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.global.R;
import com.opera.max.ui.v2.dialogs.BlockingDialogs;

public class AutopilotPickerActivity extends BaseActivity
		implements BlockingDialogs.DialogListener, AppsConfigFragment.ConfigListener {
	public static void start(Context context, boolean enableButtons, boolean preselectRecommended) {
		Intent intent = new Intent(context, AutopilotPickerActivity.class);
		intent.putExtra("extra_enable_buttons", enableButtons);
		intent.putExtra("extra_preselect_recommended", preselectRecommended);
		context.startActivity(intent);
		// The open transition needs an activity; other contexts just start the screen.
		if (context instanceof Activity) {
			AppIcons.applyOpenTransition((Activity) context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_autopilot_picker);

		FragmentManager fragmentManager = getSupportFragmentManager();
		AppsConfigFragment appsConfig = (AppsConfigFragment) fragmentManager.findFragmentById(R.id.v2_autopilot_apps_config_fragment);
		// After recreation the fragment manager restores the fragment itself, so a new one is
		// created only when none is found; otherwise a second copy would be added.
		if (appsConfig == null) {
			appsConfig = AppsConfigFragment.newInstance();
			// The extras carry the keys extra_enable_buttons and extra_preselect_recommended,
			// which start() sets.
			appsConfig.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction()
					.add(R.id.v2_autopilot_apps_config_fragment, appsConfig)
					.commit();
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
		setSupportActionBar(toolbar);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			AppIcons.applyThemeColors(this,
				androidx.core.content.ContextCompat.getColor(this, R.color.v2_material_blue_primary),
				androidx.core.content.ContextCompat.getColor(this, R.color.v2_material_blue_primary_dark));
		}
	}

	/**
	 * The close transition is applied here, after super.finish, so every exit path gets it: Up,
	 * onDismiss and Back.
	 */
	@Override
	public void finish() {
		super.finish();

		AppIcons.applyCloseTransition(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isFinished = false;
		// Up applies pending changes before finishing while the fragment is still attached. It
		// returns true to consume the event.
		if (item != null && item.getItemId() == android.R.id.home) {
			confirmExit();
			finish();
			isFinished = true;
		}

		return isFinished ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		BlockingDialogs.showIfBlocked(this, BlockingDialogs.Feature.APP_MANAGEMENT);
	}

	/**
	 * Called when the blocking dialog is dismissed; the screen closes instead of staying under a
	 * blocked feature.
	 */
	@Override
	public void onDismiss() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Changes are applied before the default Back handling finishes the activity.
		confirmExit();
		super.onBackPressed();
	}

	private void confirmExit() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		AppsConfigFragment appsConfig = (AppsConfigFragment) fragmentManager.findFragmentById(R.id.v2_autopilot_apps_config_fragment);
		// Changes apply only if the fragment exists, has unapplied changes, and showIfBlocked
		// returns false. Because of short-circuiting, the block check, which may show a dialog,
		// runs only when there is something to save.
		if (appsConfig != null && !appsConfig.isApplied() && appsConfig.hasChanges() && !BlockingDialogs.showIfBlocked(this, BlockingDialogs.Feature.APP_MANAGEMENT)) {
			appsConfig.applyChanges();
		}
	}

	@Override
	public void onApply() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		AppsConfigFragment appsConfig = (AppsConfigFragment) fragmentManager.findFragmentById(R.id.v2_autopilot_apps_config_fragment);
		// Unlike confirmExit, this path skips the isApplied and hasChanges checks and applies
		// whenever the feature is not blocked.
		if (appsConfig != null && !BlockingDialogs.showIfBlocked(this, BlockingDialogs.Feature.APP_MANAGEMENT)) {
			appsConfig.applyChanges();
		}
	}
}
