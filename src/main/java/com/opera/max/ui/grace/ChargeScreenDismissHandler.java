/*
 * Dismiss listener pairing a ChargeScreenSettingsActivity with one AlertDialog; on dismissal it
 * forwards the activity, the stored dialog and the dismissed DialogInterface to
 * ChargeScreenSettingsActivity.onModeDialogDismissed.
 */
package com.opera.max.ui.grace;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ChargeScreenDismissHandler implements DialogInterface.OnDismissListener {
    public final ChargeScreenSettingsActivity activity;
    /**
     * Captured apart from the callback's DialogInterface argument, so the receiver gets both the
     * concrete AlertDialog and the interface that reported the dismissal.
     */
    public final AlertDialog dialog;

    public ChargeScreenDismissHandler(ChargeScreenSettingsActivity chargeScreenSettingsActivity, AlertDialog alertDialog) {
        this.activity = chargeScreenSettingsActivity;
        this.dialog = alertDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        ChargeScreenSettingsActivity.onModeDialogDismissed(this.activity, this.dialog, dialogInterface);
    }
}
