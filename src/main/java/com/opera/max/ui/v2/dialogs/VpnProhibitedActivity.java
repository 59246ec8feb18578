package com.opera.max.ui.v2.dialogs;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.Preconditions;

import app.ui.listeners.BaseActivity;

import app.dialogs.BaseDialogFragment;
import app.dialogs.VpnProhibitedClickListener;

public class VpnProhibitedActivity extends BaseActivity {
	public static class VpnProhibitedHandler extends BaseDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// getActivity() must be non-null here, because it is the context for both the builder and the
			// tinted icon.
			Preconditions.check(getActivity() != null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
			builder.setIcon(DrawableHelper.getTintedDrawable(getActivity(), ResourceIds2.error_icon, DimenRes.dialog_icon_size, ColorRes.warning));
			builder.setTitle(ResourceIds.error_title);
			builder.setMessage(ResourceIds.disable_third_party_vpn_message);
			builder.setPositiveButton(ResourceIds.ok, new VpnProhibitedClickListener());
			return builder.create();
		}

		private static void dismissDialog(DialogInterface dialogInterface, int checkedPosition) {
			dialogInterface.dismiss();
		}

		/**
		 * The OK button only dismisses the dialog.
		 */
		public static void onOkClick(DialogInterface dialog, int whichButton) {
			dismissDialog(dialog, whichButton);
		}

		/**
		 * After the base behaviour, this also finishes the activity getActivity() returns, if there is one
		 * and it is not being recreated for a configuration change.
		 * That activity shows nothing of its own besides this dialog.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			Activity activity = getActivity();
			if (activity != null && !activity.isChangingConfigurations()) {
				activity.finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation, the fragment manager restores the existing fragment under this tag. A
		// new dialog is added only when none is present, so two are never stacked.
		if (getSupportFragmentManager().findFragmentByTag("VpnProhibitedDialogFragment") == null) {
			VpnProhibitedHandler dialog = new VpnProhibitedHandler();
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "VpnProhibitedDialogFragment");
		}
	}

	public static void launch(Context c) {
		ActivityUtils.startActivitySafely(c, new Intent(c, VpnProhibitedActivity.class));
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.removeActivityTransition(this);
	}
}
