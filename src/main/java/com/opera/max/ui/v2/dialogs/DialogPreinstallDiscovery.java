/*
 * Shows a non-cancelable alert with a dismiss button and a button that opens the app's main
 * screen, in a host activity that lives only as long as the alert. onCreate adds the
 * PreinstallDiscoveryDialog fragment unless one with FRAGMENT_TAG has survived recreation. Either
 * button dismisses the alert. The fragment's onDestroy then finishes the host outside
 * configuration changes, and finish plays the close transition.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ResourceIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.ui.ActivityUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.BoostNotificationManager;

import app.ui.listeners.BaseActivity;

import app.dialogs.BaseDialogFragment;

public class DialogPreinstallDiscovery extends BaseActivity {
    private static final String FRAGMENT_TAG = "PreinstallDiscoveryDialogFragment";
    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogPreinstallDiscovery.class);
        // NEW_TASK lets launch start the activity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.startActivitySafely(context, intent);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.applyCloseTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding is skipped when the fragment was restored, so no second copy is stacked on top.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            DialogFragment dialog = new PreinstallDiscoveryDialog();
            // Back presses cannot dismiss it; only the two buttons close the alert.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
        }
    }

    public static class PreinstallDiscoveryDialog extends BaseDialogFragment {

        // closes the host activity together with the dialog
        @Override
        public void onDestroy() {
            super.onDestroy();
            Activity activity = getActivity();
            if (activity != null && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
            builder.setTitle(ResourceIds.resId2131821671);
            builder.setMessage(ResourceIds.resId2131821670);
            builder.setNegativeButton(ResourceIds.resId2131821634, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(ResourceIds.resId2131821343, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the main screen first and then dismisses. The dismissal finishes this
                    // host through onDestroy, while the screen just started stays open.
                    startActivity(BoostNotificationManager.getMainIntent(BoostApplication.getAppContext(), false));
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }
}
