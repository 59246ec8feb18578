/*
 * Tells the user to restart the phone. It uses an activity that hosts an alert or, when background
 * starts are restricted and the caller is not an Activity, a notification with id 33. The activity
 * adds RestartPhoneDialog only if no fragment with FRAGMENT_TAG exists yet. The dialog's single
 * button dismisses it, and the fragment's onDestroy then finishes the host. The fragment stays
 * cancelable, but taps outside the alert are ignored.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ColorRes;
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

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.NotificationHelper;

import app.ui.listeners.BaseActivity;

import app.dialogs.BaseDialogFragment;

public class DialogRestartPhone extends BaseActivity {

    public static void launch(Context context) {
        // An Activity context is let through even when background starts are restricted; only a
        // non-Activity context under that restriction falls back to the notification.
        if (!Clock.restrictsBackgroundStarts() || (context instanceof Activity)) {
            Intent intent = new Intent(context, DialogRestartPhone.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityUtils.startActivitySafely(context, intent);
        } else {
            postRestartNotification(context);
        }
    }

    private static void postRestartNotification(Context context) {
        // No click or action intents are passed, and the same message string is given both as the
        // text and as the final argument.
        NotificationHelper.getInstance().showOverlayAlternative(null,
                33,
                ColorRes.notificationColor, ResourceIds2.notificationIcon, null,
                context.getString(ResourceIds.resId2131821302),
                context.getString(ResourceIds.resId2131821680),
                null, null, null, null, true,
                context.getString(ResourceIds.resId2131821680));

    }

    public static class RestartPhoneDialog extends BaseDialogFragment {

        /**
         * Used as the positive button's handler. Dismissing removes the fragment, which in turn
         * finishes the activity.
         */
        private static void dismissDialog(DialogInterface di, int which) {
            di.dismiss();
        }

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
            builder.setTitle(ResourceIds.resId2131821681);
            builder.setMessage(ResourceIds.resId2131821680);
            builder.setPositiveButton(ResourceIds.resId2131820714, RestartPhoneDialog::dismissDialog);
            AlertDialog dialog = builder.create();
            // Taps outside do nothing, but the fragment stays cancelable, so the back key can
            // still close it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    private static final String FRAGMENT_TAG = "RestartPhoneDialogFragment";

    @Override
    public void finish() {
        super.finish();
        UiUtils.applyCloseTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when the fragment was restored after recreation, so no second alert is added.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            RestartPhoneDialog dialog = new RestartPhoneDialog();
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
        }
    }
}
