/*
 * A dialog activity asking the user to connect before passes can be used, optionally naming one
 * pass. onCreate resolves the pass id from installed passes, then available ones, then the default
 * pass for one particular id, and shows the pass's name and icon; with no pass it shows generic
 * artwork. A missing icon is requested from PassIconLoader while PassIconCallback listens, and the
 * callback stops listening on the matching icon or on destroy. Both buttons finish, and finish
 * always ends with the transition home.
 */
package com.opera.max.ui.v2.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.pass.AppPass;
import com.opera.max.pass.PassDefaults;
import com.opera.max.pass.PassIconFactory;
import com.opera.max.pass.PassIconLoader;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.BaseDialogActivity;
import app.ui.StringUtils;
import com.opera.max.web.ReportIntents;

public class DialogEnablePasses extends BaseDialogActivity {

	private static final String EXTRA_PASS_ID = "com.opera.max.ui.v2.pass.DialogEnablePasses.EXTRA_PASS_ID";

	private ImageView passIconView;
	private final PassIconCallback iconCallback = new PassIconCallback();
	private AppPass pass;

	private class PassIconCallback implements PassIconLoader.IconLoadListener {
		/**
		 * Guards register and unregister so that each runs at most once per listening period, and
		 * repeated setListening(false) calls do nothing.
		 */
		private boolean listening;

		@Override
		public void onIconLoaded(String passId, BitmapDrawable icon) {
			// The loader reports icons for any pass, so only the one for this dialog's pass is
			// used; pass is non-null here because listening starts only after it is resolved.
			if (pass.matches(passId)) {
				passIconView.setImageDrawable(icon);
				setListening(false);
			}
		}

		public void setListening(boolean listen) {
			if (listen && !listening) {
				PassIconLoader.get(DialogEnablePasses.this).register(this);
				listening = true;
			} else if (!listen && listening) {
				PassIconLoader.get(DialogEnablePasses.this).unregister(this);
				listening = false;
			}
		}
	}

	public static void show(Context context) {
		DialogEnablePasses.showForPass(context, null);
	}

	public static void showForPass(Context context, String passId) {
		Intent intent = new Intent(context, DialogEnablePasses.class);
		if (!StringUtils.isEmpty(passId)) {
			intent.putExtra(EXTRA_PASS_ID, passId);
		}
		// A non-activity context needs NEW_TASK; the dialog is then also kept out of history and
		// recents.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// no-op
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_dialog_enable_passes);

		Button connectButton = (Button) findViewById(R.id.v2_dialog_enable_passes_button_connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(ReportIntents.getConnectIntent(DialogEnablePasses.this));
				finish();
			}
		});

		Button laterButton = (Button) findViewById(R.id.v2_dialog_enable_passes_button_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Intent intent = getIntent();
		String passId = intent != null
				? intent.getStringExtra(EXTRA_PASS_ID)
				: null;

		if (!StringUtils.isEmpty(passId)) {
			pass = PassManager.get(this).getInstalledPasses().getPassMap().get(passId);
			if (pass == null) {
				pass = PassManager.get(this).getAvailablePasses().getPassMap().get(passId);
				// Only the id "1" falls back to the default pass; any other unknown id leaves pass
				// null and the generic dialog is shown.
				if (pass == null && passId.equals("1")) {
					pass = AppPass.create(this, PassDefaults.getDefaultPass());
				}
			}
		}

		if (pass != null) {
			String title = getString(R.string.v2_enable_pass, pass.name);
			TextView titleTextView = (TextView) findViewById(R.id.v2_dialog_enable_passes_title);
			titleTextView.setText(title);

			passIconView = (ImageView) findViewById(R.id.v2_dialog_enable_passes_pass_icon);
			passIconView.setVisibility(View.VISIBLE);

			Drawable icon = pass.loadIcon(this, PassIconFactory.IconSize.SMALL, PassIconFactory.IconState.VALID, false);
			if (icon == null) {
				// Listening starts before prepareIcon so that an icon loaded right away is not
				// missed; the drawable loaded next is replaced when the callback fires.
				iconCallback.setListening(true);
				pass.prepareIcon(this);
				icon = pass.loadIcon(this, PassIconFactory.IconSize.SMALL, PassIconFactory.IconState.VALID, true);
			}
			passIconView.setImageDrawable(icon);
		}

		Resources res = getResources();
		Drawable dialogIcon = res.getDrawable(pass != null
				? R.drawable.v2_dlg_pass
				: R.drawable.v2_dlg_passes);

		ImageView background = (ImageView) findViewById(R.id.v2_dialog_enable_passes_background);
		background.setBackgroundDrawable(ActivityTransitions.createBackground(dialogIcon, 1, res));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops listening so the loader no longer calls back into this activity; this does nothing
		// if the icon already arrived.
		iconCallback.setListening(false);
	}

	@Override
	public void finish() {
		super.finish();
		ActivityTransitions.finishToHome(this);
	}
}
