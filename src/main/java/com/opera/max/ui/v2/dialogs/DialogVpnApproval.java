/*
 * Activity asking the user to approve the app's VPN before it is prepared. launchApproval
 * optionally writes a DataMode into the intent, and onCreate reads it back (null when absent) and
 * hands it to the approve listener. An approve click goes to approveVpn, which calls prepareVpn;
 * on a preparation exception it launches DialogRestartPhone and closes. A checkbox mirrors the
 * dontShowVpnApprovalOnReboot preference and shows a reboot warning while checked.
 * onApprovalResult closes the dialog only on approval.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ResourceIds3;
import app.resources.ResourceIds4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.dialogs.ApproveClickListener;
import app.dialogs.CheckChangeListener;
import app.dialogs.CloseClickListener;
import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.VpnStateManagerUtils;

public class DialogVpnApproval extends VpnStateManagerUtils.VpnDialogActivity {
	public DialogVpnApproval() {
		super(false);
	}

	/**
	 * Both branches keep the preference and the warning's visibility in step, matching how
	 * onCreate sets them initially.
	 */
	private static void updateToggleState(AppSettings.BoolPref dontShowVpnOnStartupPref, View appRebootDoesNotResetWarning, CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			dontShowVpnOnStartupPref.setValue(true);
			appRebootDoesNotResetWarning.setVisibility(View.VISIBLE);
		} else {
			dontShowVpnOnStartupPref.setValue(false);
			appRebootDoesNotResetWarning.setVisibility(View.GONE);
		}
	}

	private void onCloseClick(View anchor) {
		finish();
	}

	private void approveVpn(DataMode mode, View button) {
		boolean prepareMobile = (mode == DataMode.Mobile);
		try {
			// Only Mobile can be replaced: with the web-ready flag on or mobile restricted, Mobile
			// becomes null. Example: Mobile with isMobileRestricted true calls prepareVpn(null),
			// while Wifi always calls prepareVpn(Wifi).
			if (prepareMobile && (FeatureFlags.isWebReady() || TrafficPolicy.isMobileRestricted())) {
				prepareVpn(null);
			} else {
				prepareVpn(mode);
			}
		} catch (VpnStateManagerUtils.VpnPreparationException e) {
			// Failure path: reports the failure, opens the restart-phone dialog, then closes this
			// one so both are not left on screen.
			onPreparationFailed();
			DialogRestartPhone.launch(this);
			finish();
		}

	}

	public static void onCancelClick(DialogVpnApproval activity, View anchor) {
		activity.onCloseClick(anchor);
	}

	public static void onAutoApproveToggle(AppSettings.BoolPref dontShowVpnOnStartupPref, View appRebootDoesNotResetWarning, CompoundButton buttonView, boolean isChecked) {
		updateToggleState(dontShowVpnOnStartupPref, appRebootDoesNotResetWarning, buttonView, isChecked);
	}

	public static void onApproveClick(DialogVpnApproval activity, DataMode mode, View anchor) {
		activity.approveVpn(mode, anchor);
	}

	public static void launchApproval(Context context, DataMode mode) {
		Intent intent = new Intent(context, DialogVpnApproval.class);
		// A null mode writes nothing, so fromIntent in onCreate falls back to its null default.
		if (mode != null) {
			mode.writeTo(intent);
		}
		ActivityUtils.startActivitySafely(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside do not dismiss the dialog; only the close and approve buttons end it.
		setFinishOnTouchOutside(false);
		setContentView(ResourceIds4.dialog_vpn_approval);
		CheckBox autoApproveVpnCheckBox = (CheckBox) findViewById(ResourceIds3.auto_approve_check_box);
		View appRebootDoesNotResetWarning = findViewById(ResourceIds3.reboot_warning);
		AppSettings.BoolPref dontShowVpnOnStartupPref = AppSettings.getInstance(this).dontShowVpnApprovalOnReboot;
		autoApproveVpnCheckBox.setChecked(dontShowVpnOnStartupPref.getValue());
		appRebootDoesNotResetWarning.setVisibility(dontShowVpnOnStartupPref.getValue() ? View.VISIBLE : View.GONE);
		autoApproveVpnCheckBox.setOnCheckedChangeListener(new CheckChangeListener(dontShowVpnOnStartupPref, appRebootDoesNotResetWarning));
		findViewById(ResourceIds3.close_button).setOnClickListener(new CloseClickListener(this));

		final DataMode mode = DataMode.fromIntent(getIntent(), null);
		findViewById(ResourceIds3.approve_button).setOnClickListener(new ApproveClickListener(this, mode));
	}

	@Override
	public void onApprovalResult(boolean isApproved) {
		// A rejected approval leaves the dialog open so the user can try again or close it.
		if (isApproved) {
			finish();
		}
	}
}
