/*
 * Dialog click listener that ties each click to one ChargeScreenChoice:
 * ChargeScreenSettingsActivity.setChoiceIndex receives that choice, the dialog and the index i.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class ChargeScreenDialogListener implements DialogInterface.OnClickListener {
    public final ChargeScreenSettingsActivity.ChargeScreenChoice choice;

    public ChargeScreenDialogListener(ChargeScreenSettingsActivity.ChargeScreenChoice chargeScreenChoice) {
        this.choice = chargeScreenChoice;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Per DialogInterface.OnClickListener, i is a list item position for item clicks or a
        // negative button constant for button clicks, and it is passed through as is.
        ChargeScreenSettingsActivity.setChoiceIndex(this.choice, dialogInterface, i);
    }
}
