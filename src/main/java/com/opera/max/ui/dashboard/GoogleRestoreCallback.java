/*
 * Receives the result of a Google plan restore started by GoogleLoginHandler.onIdTokenReceived. On
 * success it shows a dialog naming the restored plan; otherwise it passes the error to
 * showGoogleError. Either way it then ends the handler's flow. Once the handler is detached, the
 * result is ignored.
 */
package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import com.opera.max.util.DrawableHelper;
import resources.ColorIds;
import com.opera.max.ui.dashboard.StringIds;
import app.seldevo.PlanMigration;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;

class GoogleRestoreCallback implements PlanMigration.MigrateCallback {
	final DialogActions.GoogleLoginHandler loginHandler;

	GoogleRestoreCallback(DialogActions.GoogleLoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}

	@Override
	public void onResult(PlanMigration.MigrateError error) {
		Fragment fragment = loginHandler.getFragment();
		if (fragment != null) {
			// The handler's field is cleared only if it still points to this instance, so a newer
			// restore callback is not lost.
			if (this == loginHandler.restoreCallback) {
				loginHandler.restoreCallback = null;
			}

			if (error.isSuccess()) {
				Context context = fragment.getContext();
				if (context != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context,
							ActivityUtils.DEFAULT_THEME);
					DrawableHelper.setDialogIcon(builder, PurchaseDialogs.alertThemeRes,
							ColorIds.accent_color);
					builder.setTitle(PurchaseDialogs.dialogIconRes);

					SpannableStringBuilder desc = new SpannableStringBuilder(
							context.getString(StringIds.dialog_desc_restored_format));
					// %s is replaced by the current plan name in the accent colour.
					StringUtils.replacePlaceholder(desc, "%s", PlanUtils.getCurrentName(),
							new ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.accent_color)));

					builder.setMessage(desc);
					builder.setPositiveButton(StringIds.dialog_button_ok, new DialogCancelListener());
					builder.show();
				}
			} else {
				DialogActions.GoogleLoginHandler.showGoogleError(fragment, error);
			}

			// Ends the flow after either outcome, letting the handler finish or dismiss itself.
			loginHandler.onDismissed();
		}
	}

	public static void ignoreDismissed(DialogInterface dialog, int which) { ignoreCancelled(dialog, which); }

	private static void ignoreCancelled(DialogInterface dialog, int which) {
	}
}
