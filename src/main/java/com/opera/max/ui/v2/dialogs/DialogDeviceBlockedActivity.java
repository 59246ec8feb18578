/*
 * Shows a non-cancelable alert with a single dismiss button inside a host activity, and closes the
 * host when the alert goes away. onCreate adds the DeviceBlockedDialog fragment only if no
 * fragment with FRAGMENT_TAG exists yet, so a recreated activity keeps the restored fragment
 * instead of stacking a second one. The fragment's onDestroy finishes the activity unless the
 * destruction is part of a configuration change.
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

import app.ui.listeners.BaseActivity;

import app.dialogs.BaseDialogFragment;

public class DialogDeviceBlockedActivity extends BaseActivity {
    /**
     * The key onCreate uses to detect a fragment that was restored after recreation.
     */
    private static final String FRAGMENT_TAG = "DeviceBlockedDialogFragment";

    public static void launch(Context context) {
        Intent intent = new Intent(context, DialogDeviceBlockedActivity.class);
        ActivityUtils.startActivitySafely(context, intent);
    }

    public static class DeviceBlockedDialog extends BaseDialogFragment {

        // closes the host activity together with the dialog
        @Override
        public void onDestroy() {
            super.onDestroy();
            Activity activity = getActivity();
            // isChangingConfigurations rules out recreation such as rotation, where the fragment
            // is rebuilt and the activity must stay.
            if (activity != null && !activity.isChangingConfigurations())
                activity.finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
            builder.setTitle(ResourceIds.resId2131821616);
            builder.setMessage(ResourceIds.resId2131821662);

            builder.setPositiveButton(ResourceIds.resId2131820714, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing removes the fragment, and its onDestroy then finishes the host
                    // activity.
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            DialogFragment dialog = new DeviceBlockedDialog();
            // Back presses cannot close the alert; the button is the only way out.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
        }
    }
}
