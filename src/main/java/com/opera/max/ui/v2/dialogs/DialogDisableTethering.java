/*
 * Shows a dialog-styled activity that offers to stop tethering. launch starts it from any Context
 * in a new task, and show starts it from an Activity. onCreate checks canTetherNow once and uses
 * that flag to pick the main button's label and to build its listener. handleConfirmClick either
 * starts the progress dialog and stops tethering, or opens the tether settings. Both button
 * handlers end in finish, which adds the close transition.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.dialogs.DisableTetheringClickListener;
import app.dialogs.DisableTetheringFlagListener;
import app.ui.ActivityUtils;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.TetheringManager;

import app.ui.listeners.BaseActivity;

/**
 * Asks the user to turn tethering off, which the VPN cannot run beside. When tethering can be
 * stopped from here the main button stops it; otherwise it opens the tether settings.
 */
public class DialogDisableTethering extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogDisableTethering.class);
        // Android needs NEW_TASK to start an activity from a Context that is not an Activity, such
        // as a service or the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.startActivitySafely(context, intent);
    }

    public static void show(Activity activity) {
        ActivityUtils.startActivitySafely(activity, new Intent(activity, DialogDisableTethering.class));
    }

    /** canStop: tethering can be stopped from the app, so it is; else its settings are opened. */
    public static void handleConfirmClick(DialogDisableTethering owner, boolean canStop, View view) {
        Context context = view.getContext();
        if (canStop) {
            DialogDisableTetheringProgress.launch(context);
            TetheringManager.getInstance(context).stopAll();
        } else {
            TetheringManager.openTetherSettings(context);
        }
        // The dialog closes in both branches, so it is never left on top of the progress dialog or
        // the settings screen.
        owner.finish();
    }

    public static void handleCancelClick(DialogDisableTethering owner, View view) {
        owner.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Because this is applied inside finish, each button handler that calls finish gets the
        // close transition.
        UiUtils.applyCloseTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds4.layoutDualButton);

        // Read only once, so the label and the listener's flag stay as they were if tethering
        // changes while the dialog is open.
        boolean canStop = TetheringManager.getInstance(this).canTetherNow();
        DialogViews.setIcon(this, ResourceIds2.headerIcon);
        DialogViews.setTitleAndValue(this, ResourceIds.resId2131821349, ResourceIds.resId2131821302);
        DialogViews.setMessageResId(this, ResourceIds.resId2131821847);
        DialogViews.setThirdButton(this, canStop ? ResourceIds.resId2131821684 : ResourceIds.resId2131821716,
                new DisableTetheringFlagListener(this, canStop), DialogViews.ButtonStyle.Blue);
        DialogViews.setSecondButton(this, ResourceIds.resId2131821634,
                new DisableTetheringClickListener(this), DialogViews.ButtonStyle.Normal);
    }
}
