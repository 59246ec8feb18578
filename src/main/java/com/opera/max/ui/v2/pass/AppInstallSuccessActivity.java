/*
 * A pass detail screen shown after an app install, started with a pass id and a message. It
 * accepts only installed passes whose duration is valid, labels its two buttons for opening an app
 * or dismissing, and its main button lists installed apps filtered through the current pass
 * states.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.pass.AppPass;
import com.opera.max.pass.PassStates;
import com.opera.max.ui.v2.dialogs.AppListDialog;
import com.opera.max.web.AppManager;

import java.util.ArrayList;

public class AppInstallSuccessActivity extends BasePassDetailActivity {

	public static void start(Context context, String passId, String message) {
		Intent intent = new Intent(context, AppInstallSuccessActivity.class);
		// NEW_TASK lets start be called from a non-activity context; any failure to start is
		// swallowed and the caller gets no signal.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pass_id", passId);
		intent.putExtra("message", message);
		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// no-op
		}
	}

	@Override
	protected AppPass findPass(String passId) {
		AppPass pass = passManager.getInstalledPasses().getPassMap().get(passId);
		return (pass == null || !pass.getDuration().isValid()) ? null : pass;
	}

	@Override
	protected void onButtonClick(View view) {
		// Show the list of installed apps
		Context context = view.getContext();
		PassStates.PassListFilter passFilter = new PassStates.PassListFilter(passStates);
		passFilter.setAvailableApps(AppManager.getInstance(context).getInstalledApps());

		// The filtered apps are copied into a new list; show can return null, so the style is
		// applied only to a dialog that exists.
		AppListDialog dialog = AppListDialog.show(this, new ArrayList<>(passFilter.getFilteredApps()));
		if (dialog != null) {
			dialog.setStyle(2, R.style.v2_install_pass_success_dialog_app_launcher);
		}
	}

	@Override
	protected void applyButtonLabels() {
		TextView positiveButton = (TextView) findViewById(R.id.v2_ticket_popup_button);
		TextView negativeButton = (TextView) findViewById(R.id.v2_ticket_popup_close);

		positiveButton.setText(R.string.v2_app_pass_open_app);
		negativeButton.setText(R.string.v2_ok_got_it);
	}

	@Override
	protected boolean showsAppLauncher() {
		return true;
	}
}
