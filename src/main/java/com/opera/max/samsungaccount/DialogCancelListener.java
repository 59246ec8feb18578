/*
 * Forwards a cancel of the dialog to CustomTabActivity's static handler, together with the
 * activity and dialog this listener was built with and the interface that was cancelled.
 */
package com.opera.max.samsungaccount;

import android.content.DialogInterface;

import android.app.AlertDialog;

/**
 * Tells CustomTabActivity that its loading dialog was cancelled.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final CustomTabActivity activity;
    public final AlertDialog dialog;

    public DialogCancelListener(CustomTabActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        CustomTabActivity.onDialogCancel(activity, dialog, dialogInterface);
    }
}
