/*
 * Dialog button listener bound to a ChargeScreenSettingsActivity; a click passes that activity,
 * the dialog and the clicked button index to ChargeScreenSettingsActivity.onResetConfirmed.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class ChargeScreenConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Set once in the constructor, so the listener keeps this activity reachable for as long as
     * the dialog holds the listener.
     */
    public final ChargeScreenSettingsActivity activity;

    public ChargeScreenConfirmListener(ChargeScreenSettingsActivity chargeScreenSettingsActivity) {
        this.activity = chargeScreenSettingsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ChargeScreenSettingsActivity.onResetConfirmed(this.activity, dialogInterface, i);
    }
}
