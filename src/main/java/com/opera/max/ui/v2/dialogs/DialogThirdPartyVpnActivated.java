/*
 * Decides whether to tell the user that another app's VPN is active, and how, and is also the
 * activity that shows the full dialog. showIfNeeded gates on shouldShowDialog, which requires all
 * of the following: ThirdPartyVpnManager active, dialogs not suppressed, ModeController wanting to
 * be active, a VPN active, and isOwnVpnActive false. It also needs 15 minutes since the last
 * display. It then picks a dialog, a notification or a toast from the mute preference. The
 * dialog's "don't show again" checkbox writes that same preference back through applyVpnToggle,
 * which the next showIfNeeded call reads.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;

import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.ModeController;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import app.ui.listeners.BaseActivity;

import app.dialogs.ThirdPartyVpnActivatedCheckedListener;
import app.dialogs.VpnSettingsClickListener;

public class DialogThirdPartyVpnActivated extends BaseActivity {
	/**
	 * Static, so it starts at zero in each new process, and zero means nothing has been shown yet.
	 * Measured on the elapsed-realtime clock, so wall-clock changes do not move the 15-minute
	 * window.
	 */
	private static long lastShownTime; // SystemClock.elapsedRealtime()

	private static void applyVpnToggle(CompoundButton buttonView, boolean isChecked) {
		Context context = buttonView.getContext();
		AppSettings appSettings = AppSettings.getInstance(context);
		// Stores the checkbox state directly; it only affects later showIfNeeded calls, not the
		// dialog now open.
		appSettings.muteThirdPartyVpnDialog.setValue(isChecked);
	}

	// Shown at most once per 15 minutes while a third-party VPN is active
	private static boolean shouldShowDialog(Context context) {
		// Example of the time gate: if last shown at elapsed 1,000,000 ms, then at 1,899,999 the
		// gap is 899,999 < 900,000 (15 × 60,000) and it is skipped; at 1,900,000 it shows again.
		return ThirdPartyVpnManager.getInstance().isActive()
				&& !SettingsFacade.shouldSuppressDialogs(context)
				&& ModeController.getInstance().shouldBeActive()
				&& VpnStateManager.isVpnActive()
				&& !VpnStateManagerUtils.isOwnVpnActive(context)
				&& (lastShownTime == 0 || (SystemClock.elapsedRealtime() - lastShownTime >= 15 * DateUtils.MINUTE_IN_MILLIS));
	}

	public static void showIfNeeded(Context context) {
		if (shouldShowDialog(context)) {
			// Muting does not silence the event; it only downgrades the dialog to a non-alerting
			// notification, or to a toast when settings are unavailable.
			if (!AppSettings.getInstance(context).muteThirdPartyVpnDialog.getValue()) {
				launchActivatedAlert(context);
			} else if (UiUtils.isSettingsAvailable(context)) {
				showActivatedNotification(context, false);
			} else {
				showActivatedToast(context);
			}
			// Recorded on all three paths, so a toast or notification also starts a new 15-minute
			// quiet period.
			lastShownTime = SystemClock.elapsedRealtime();
		}
	}

	public static void cancelNotification() {
		// Must use the same null tag and id 32 as showActivatedNotification, or the posted
		// notification is not removed.
		NotificationHelper.getInstance().cancelTagged(null, 32);
	}

	public static void launchActivatedAlert(Context context) {
		// When background activity starts are restricted, an alerting notification with a "don't
		// show again" action stands in for the dialog.
		if (Clock.isBackgroundStartRestricted()) {
			showActivatedNotification(context, true);
		} else {
			Intent intent = new Intent(context, DialogThirdPartyVpnActivated.class);
			// Needed because the context may not be an Activity, and Android requires a new task
			// when starting an activity from a non-Activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityUtils.startActivitySafely(context, intent);
		}
	}

	private static void showActivatedNotification(Context context, boolean alert) {
		NotificationHelper notificationHelper = NotificationHelper.getInstance();
		if (alert) {
			// Alerting variant: adds the dontShowThirdPartyVpnIntent action labelled
			// dont_show_again and passes the message again as the last argument.
			notificationHelper.showOverlayAlternative(null,
													  32,
													  ColorRes.notification_accent,
													  ResourceIds2.notification_icon,
													  null,
													  context.getString(ResourceIds.app_name),
													  context.getString(ResourceIds.third_party_vpn_activated_message),
													  NotificationHelper.NotificationReceiver.dontShowThirdPartyVpnIntent(context),
													  context.getString(ResourceIds.dont_show_again),
													  null,
													  null,
													  true,
													  context.getString(ResourceIds.third_party_vpn_activated_message)
											  );
		} else {
			// Quiet variant used when the dialog is muted: same text and id, but no action and no
			// second message.
			notificationHelper.showOverlayAlternative(null,
													  32,
													  ColorRes.notification_accent,
													  ResourceIds2.notification_icon,
													  null,
													  context.getString(ResourceIds.app_name),
													  context.getString(ResourceIds.third_party_vpn_activated_message),
													  null,
													  null,
													  null,
													  null,
													  false,
													  null);
		}
	}

	public static void showActivatedToast(Context context) {
		UiUtils.showToast(context, context.getString(ResourceIds.third_party_vpn_activated_toast), 3000);
	}

	private void closeDialog(View view) {
		finish();
	}

	public static void onCancelButtonClick(DialogThirdPartyVpnActivated activity, View anchor) {
		activity.closeDialog(anchor);
	}

	public static void onVpnToggleChanged(CompoundButton compoundButton, boolean isChecked) {
		applyVpnToggle(compoundButton, isChecked);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the close animation is removed from this exit.
		UiUtils.removeActivityTransition(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds4.dialog_third_party_vpn_activated);
		DialogViews.setIcon(this, ResourceIds2.vpn_dialog_icon);
		DialogViews.setTitleAndValue(this, ResourceIds.vpn_activated, ResourceIds.app_name);
		DialogViews.setMessageResId(this, ResourceIds.third_party_vpn_activated_message);
		// The checkbox starts from the stored mute value, so reopening the dialog reflects an
		// earlier choice.
		DialogViews.setCheckBox(this, ResourceIds.dont_show_again, AppSettings.getInstance(this).muteThirdPartyVpnDialog.getValue(), new ThirdPartyVpnActivatedCheckedListener());
		DialogViews.setFirstButton(this, ResourceIds.ok, new VpnSettingsClickListener(this), DialogViews.ButtonStyle.Normal);
	}
}
