/*
 * Tells the user that background data is restricted, using a full-screen dialog activity, a
 * notification or a toast. launch acts only when four conditions hold: dialogs are not suppressed,
 * the mode should be active, the VPN is active and the VPN is not restricted. It then reads the
 * mute setting. When unmuted it calls launchRestrictedDialog, and when muted it posts a plain
 * notification if the app is in the background or shows a toast otherwise. launchRestrictedDialog
 * posts a clickable notification instead of starting the activity when Clock reports that
 * background starts are restricted. The activity passes applyBgDataToggle to its checkbox, which
 * writes the same mute flag that launch reads.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.DataRestrictionMonitor;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.ModeController;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import app.ui.listeners.BaseActivity;

public class DialogBgDataRestricted extends BaseActivity {

    public static void launch(Context context) {
        // All four conditions must hold; if any of them fails, nothing is shown at all, not even a
        // toast.
        if (!SettingsFacade.shouldSuppressDialogs(context)
                && ModeController.getInstance().shouldBeActive()
                && VpnStateManager.isVpnActive()
                && !VpnStateManagerUtils.isVpnRestricted(context)) {
            // The mute flag only lowers the kind of alert: a muted user still gets a plain
            // notification or a toast.
            if (!AppSettings.getInstance(context).muteBgDataDialog.getValue()) {
                launchRestrictedDialog(context);
            } else {
                // In the background a toast could go unseen, so this branch posts a notification
                // without actions.
                if (UiUtils.isAppInBackground(context)) {
                    postRestrictedNotification(context, false);
                } else {
                    showRestrictedToast(context);
                }
            }
        }
    }

    public static void launchRestrictedDialog(Context context) {
        // When the platform blocks starting activities from the background, a notification whose
        // action opens this dialog takes the place of a direct start.
        if (Clock.restrictsBackgroundStarts()) {
            postRestrictedNotification(context, true);
        } else {
            Intent intent = new Intent(context, DialogBgDataRestricted.class);
            // NEW_TASK is needed because the context may be an application or service context
            // rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This marks the intent when the system settings app is in front, and onCreate then
            // shows only a close button instead of one that opens settings again.
            if (ForegroundAppMonitor.isAppInForeground(context, "com.android.settings")) {
                intent.putExtra("android.settings.visible", true);
            }
            ActivityUtils.startActivitySafely(context, intent);
        }
    }

    /**
     * With clickToOpen true, the notification carries the bgDataRestrictedIntent and
     * dontShowBgDataIntent actions and an expanded text. With false, it keeps the same title and
     * text with no intents. Both forms use a null tag and id 30, the pair that cancelNotification
     * clears.
     */
    private static void postRestrictedNotification(Context context, boolean clickToOpen) {
        if (clickToOpen) {
            NotificationHelper.getInstance().showOverlayAlternative(null,
                    30,
                    ColorRes.notificationColor, ResourceIds2.notificationIcon, null,
                    context.getString(ResourceIds.resId2131821302),
                    context.getString(ResourceIds.resId2131821700),
                    NotificationHelper.NotificationReceiver.bgDataRestrictedIntent(context),
                    context.getString(ResourceIds.resId2131821716),
                    NotificationHelper.NotificationReceiver.dontShowBgDataIntent(context),
                    context.getString(ResourceIds.resId2131821695),
                    true,
                    context.getString(ResourceIds.resId2131821625));
        } else {
            NotificationHelper.getInstance().showOverlayAlternative(null,
                    30,
                    ColorRes.notificationColor, ResourceIds2.notificationIcon, null,
                    context.getString(ResourceIds.resId2131821302),
                    context.getString(ResourceIds.resId2131821700),
                    null, null, null, null,
                    false, null);
        }
    }

    /**
     * Shown instead of the dialog when the alert is muted and the app is in the foreground.
     */
    public static void showRestrictedToast(Context context) {
        UiUtils.showToast(context, context.getString(ResourceIds.resId2131821627), 3000);
    }

    /**
     * Removes the notification posted by postRestrictedNotification in either form, matched by a
     * null tag and id 30.
     */
    public static void cancelNotification() {
        NotificationHelper.getInstance().cancelTagged(null, 30);
    }

    /**
     * Stores the checkbox state as the mute flag that launch reads; a checked box sends later
     * launches to the notification or toast path.
     */
    private static void applyBgDataToggle(CompoundButton checkBox, boolean checked) {
        AppSettings.getInstance(checkBox.getContext()).muteBgDataDialog.setValue(checked);
    }

    /**
     * Every finish, including those from the button handlers, ends with the app's close
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.applyCloseTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent counts as not shown over settings.
        boolean showingOverSettings = getIntent() != null && getIntent().getBooleanExtra("android.settings.visible", false);
        // A null settings intent leaves nowhere to send the user, so the dialog falls back to one
        // button.
        Intent settingsIntent = DataRestrictionMonitor.getDataUsageSettingsIntent(this);
        // Example: launched over settings with a non-null settings intent, showingOverSettings is
        // true, so oneButton is true and only the close button appears.
        boolean oneButton = showingOverSettings || settingsIntent == null;
        setContentView(oneButton ? ResourceIds4.layoutSingleButton : ResourceIds4.layoutDualButton);

        DialogViews.setIcon(this, ResourceIds2.headerIcon);
        DialogViews.setTitleAndValue(this, ResourceIds.resId2131821626, ResourceIds.resId2131821302);
        DialogViews.setMessageResId(this, ResourceIds.resId2131821625);
        // The checkbox starts from the stored mute flag, so it shows the current choice each time
        // the dialog opens.
        DialogViews.setCheckBox(this, ResourceIds.resId2131821695,
                AppSettings.getInstance(this).muteBgDataDialog.getValue(),
                DialogBgDataRestricted::applyBgDataToggle);

        if (oneButton) {
            DialogViews.setFirstButton(this, ResourceIds.resId2131820714,
                    view -> finish(), DialogViews.ButtonStyle.Normal);
        } else {
            // settingsIntent is non-null here because oneButton was false; this button opens data
            // usage settings and then closes the dialog.
            DialogViews.setThirdButton(this, ResourceIds.resId2131821716,
                    view -> {
                        startActivity(settingsIntent);
                        finish();
                    }, DialogViews.ButtonStyle.Blue);
            DialogViews.setSecondButton(this, ResourceIds.resId2131821634,
                    view -> finish(), DialogViews.ButtonStyle.Normal);
        }
    }
}
