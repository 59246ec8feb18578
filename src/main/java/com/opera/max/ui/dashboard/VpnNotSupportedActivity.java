/*
 * Tells the user that VPN is not supported. It shows a dialog hosted by this activity or, when
 * background starts are restricted and the context is not an activity, a notification. The
 * activity only hosts the dialog fragment, which shows the message with an OK button. When that
 * fragment is destroyed for any reason other than a configuration change, it finishes the
 * activity, so dismissing the dialog closes the screen.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.VpnUnsupportedClickListener;
import app.dialogs.BaseDialogFragment;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.ui.ActivityUtils;

import com.opera.max.util.Clock;
import com.opera.max.web.NotificationHelper;

public final class VpnNotSupportedActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag check prevents a second dialog after recreation, when the fragment manager has
        // already restored the first one.
        if (getSupportFragmentManager().findFragmentByTag("VpnNotSupportedDialogFragment") == null) {
            new VpnNotSupportedDialogFragment().show(getSupportFragmentManager(), "VpnNotSupportedDialogFragment");
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.removeActivityTransition(this);
    }

    public static void start(Context context) {
        // When background starts are restricted and the context is not an Activity, a notification
        // is shown instead; an Activity context takes the direct path.
        if (Clock.restrictsBackgroundStarts() && !(context instanceof Activity)) {
            VpnNotSupportedActivity.showNotification(context);
        } else {
            Intent intent = new Intent(context, VpnNotSupportedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any failure to start is caught and ignored, so callers never see an exception from
            // this launch.
            try {
                context.startActivity(intent);
            } catch (Throwable ignored) { }
        }
    }

    private static void showNotification(Context context) {
        String title = context.getString(ResourceIds.vpnNotSupportedHeader);
        String subtitle = context.getString(ResourceIds.vpnNotSupportedTitle);
        String message = context.getString(ResourceIds.vpnNotSupportedMessage);
        // Uses the header string as the title, together with the same title and message strings
        // the dialog shows.
        NotificationHelper.getInstance().showOverlayAlternative(
                null, 34, ColorRes.notificationAccent, ResourceIds2.vpnNotSupportedIcon, null, title, subtitle,
                null, null, null, null, true,
                message);
    }

    public static class VpnNotSupportedDialogFragment extends BaseDialogFragment {

        /**
         * Static entry point that dismisses the dialog; the host activity then closes through the
         * fragment's onDestroy.
         */
        public static void onPositiveClick(DialogInterface dialog, int button) {
            dismissDialog(dialog, button);
        }

        private static void dismissDialog(DialogInterface dialog, int button) {
            dialog.dismiss();
        }

        @SuppressWarnings("deprecation")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ActivityUtils.DEFAULT_THEME);
            builder.setTitle(ResourceIds.vpnNotSupportedTitle);
            builder.setMessage(ResourceIds.vpnNotSupportedMessage);
            builder.setPositiveButton(ResourceIds.dialogOk, new VpnUnsupportedClickListener());

            Dialog dialog = builder.create();
            // Taps outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Activity activity = getActivity();
            // A rotation or other configuration change recreates the fragment, so the activity is
            // kept in that case; any other destruction closes it along with the dialog.
            if (activity != null && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }

    }

}
