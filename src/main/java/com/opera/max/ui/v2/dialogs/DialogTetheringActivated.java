/*
 * Alerts the user that tethering has become active while the VPN runs, through a dialog activity,
 * a notification or a toast. The dialog lets them stop tethering or open tether settings.
 * launchIfNeeded checks shouldShowActivated, which also limits how often this can happen using
 * lastShownTime. It then picks the dialog when not muted, otherwise a plain notification in the
 * background or a toast in the foreground. launch posts a clickable notification when background
 * starts are restricted, and otherwise adds extras that onCreate reads to choose its buttons.
 * lastShownTime is static, so the limit applies across the whole process.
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
import android.view.View;
import android.widget.CompoundButton;

import app.ui.ActivityUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.ModeController;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import app.ui.listeners.BaseActivity;

public class DialogTetheringActivated extends BaseActivity {
    private static final String SHOW_GOTO_SETTINGS_EXTRA = "show.go.to.settings";
    /**
     * Zero means the alert has not been shown in this process, and shouldShowActivated treats it
     * as no limit.
     */
    private static long lastShownTime = 0;

    public static void launchIfNeeded(Context context) {
        if (shouldShowActivated(context)) {
            if (!AppSettings.getInstance(context).muteTetheringDialog.getValue()) {
                launch(context);
            } else {
                if (UiUtils.isAppInBackground(context)) {
                    postActivatedNotification(context, false);
                } else {
                    showActivatedToast(context);
                }
            }
            // Recorded on every path, including the toast and the notification, so muted alerts
            // are rate-limited too.
            lastShownTime = SystemClock.elapsedRealtime();
        }
    }

    private static boolean shouldShowActivated(Context context) {
        return TetheringManager.getInstance(context).isTetheringEnabled()
                && !SettingsFacade.shouldSuppressDialogs(context)
                && ModeController.getInstance().shouldBeActive() && VpnStateManager.isVpnActive()
                && !VpnStateManagerUtils.isVpnRestricted(context)
                && (lastShownTime == 0 ||
                    SystemClock.elapsedRealtime() - lastShownTime >=
                        AppSettings.TETHERING_DIALOG_INTERVAL); // hide if shown within the interval

    }

    public static void launch(Context context) {
        if (Clock.restrictsBackgroundStarts()) {
            postActivatedNotification(context, true);
        } else {
            Intent intent = new Intent(context, DialogTetheringActivated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TetheringManager tetheringManager = TetheringManager.getInstance(context);
            // Unless tethering is both running and allowed right now, the dialog is told to offer
            // settings, and only in that case is the foreground settings app checked.
            boolean settingsAvailable = tetheringManager.isTethering() && tetheringManager.canTetherNow();
            if (!settingsAvailable) {
                intent.putExtra(SHOW_GOTO_SETTINGS_EXTRA, true);
                // Together with SHOW_GOTO_SETTINGS_EXTRA, this makes onCreate show a single close
                // button, since settings is already open.
                if (ForegroundAppMonitor.isAppInForeground(context, "com.android.settings")) {
                    intent.putExtra("android.settings.visible", true);
                }
            }
            ActivityUtils.startActivitySafely(context, intent);
        }
    }

    /**
     * With clickToOpen true, the notification carries the tetheringActivatedIntent and
     * dontShowTetheringIntent actions and an expanded text. With false, it has only the title and
     * text. Both forms use a null tag and id 31, the pair cancelNotification clears.
     */
    private static void postActivatedNotification(Context context, boolean clickToOpen) {
        if (clickToOpen) {
            NotificationHelper.getInstance().showOverlayAlternative(null,
                    31,
                    ColorRes.notificationColor, ResourceIds2.notificationIcon, null,
                    context.getString(ResourceIds.resId2131821302),
                    context.getString(ResourceIds.resId2131821847),
                    NotificationHelper.NotificationReceiver.tetheringActivatedIntent(context),
                    context.getString(ResourceIds.resId2131821716),
                    NotificationHelper.NotificationReceiver.dontShowTetheringIntent(context),
                    context.getString(ResourceIds.resId2131821695),
                    true,
                    context.getString(ResourceIds.resId2131820777));
        } else {
            NotificationHelper.getInstance().showOverlayAlternative(null,
                    31,
                    ColorRes.notificationColor, ResourceIds2.notificationIcon, null,
                    context.getString(ResourceIds.resId2131821302),
                    context.getString(ResourceIds.resId2131821847),
                    null, null, null, null,
                    false, null);
        }
    }

    /**
     * Shown instead of the dialog when the alert is muted and the app is in the foreground.
     */
    public static void showActivatedToast(Context context) {
        UiUtils.showToast(context, context.getString(ResourceIds.resId2131821928), 3000);
    }

    public static void cancelNotification() {
        NotificationHelper.getInstance().cancelTagged(null, 31);
    }

    /**
     * Stores the checkbox state; a checked box sends later launchIfNeeded calls to the
     * notification or toast instead of this dialog.
     */
    private static void applyTetheringToggle(CompoundButton checkBox, boolean checked) {
        AppSettings.getInstance(checkBox.getContext()).muteTetheringDialog.setValue(checked);
    }

    /**
     * onCreate passes showGotoSettings as enable and showingOverSettings as showSettings. If
     * showGotoSettings is false, all tethering is stopped. If it is true and the dialog is not
     * over settings, tether settings open. The remaining pairing uses the one-button layout and
     * never reaches this method.
     */
    private void applyAndFinish(boolean enable, boolean showSettings, View view) {
        lastShownTime = SystemClock.elapsedRealtime() - AppSettings.TETHERING_DIALOG_INTERVAL; // let the next launch through right away
        // Sets the mute flag to false on every call, replacing any value the checkbox stored.
        AppSettings.getInstance(view.getContext()).muteTetheringDialog.setValue(false);

        if (!enable) {
            TetheringManager.getInstance(view.getContext()).stopAll();
        } else if (!showSettings) {
            TetheringManager.openTetherSettings(view.getContext());
        }

        finish();
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.applyCloseTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras default to false, so an intent without them gets the two-button layout.
        boolean showGotoSettings = getIntent() != null && getIntent().getBooleanExtra(SHOW_GOTO_SETTINGS_EXTRA, false);
        boolean showingOverSettings = getIntent() != null && getIntent().getBooleanExtra("android.settings.visible", false);
        // Example: launched while tethering cannot start now and settings is in front, both flags
        // are true, so oneButton is true.
        boolean oneButton = showGotoSettings && showingOverSettings;
        setContentView(oneButton ? ResourceIds4.layoutSingleButton : ResourceIds4.layoutDualButton);

        DialogViews.setIcon(this, ResourceIds2.headerIcon);
        DialogViews.setTitleAndValue(this, ResourceIds.resId2131821349, ResourceIds.resId2131821302);
        DialogViews.setMessageResId(this, ResourceIds.resId2131820777);
        DialogViews.setCheckBox(this, ResourceIds.resId2131821695,
                AppSettings.getInstance(this).muteTetheringDialog.getValue(),
                DialogTetheringActivated::applyTetheringToggle);

        if (oneButton) {
            DialogViews.setFirstButton(this, ResourceIds.resId2131820714,
                    view -> finish(), DialogViews.ButtonStyle.Normal);
        } else {
            // The blue button's label depends on showGotoSettings, and its handler receives both
            // flags.
            DialogViews.setThirdButton(this, (showGotoSettings) ? ResourceIds.resId2131821716 : ResourceIds.resId2131821684,
                    view -> applyAndFinish(showGotoSettings, showingOverSettings, view), DialogViews.ButtonStyle.Blue);
            DialogViews.setSecondButton(this, ResourceIds.resId2131821634,
                    view -> finish(), DialogViews.ButtonStyle.Normal);
        }
    }
}
