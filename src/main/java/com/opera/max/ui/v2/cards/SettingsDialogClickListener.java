/*
 * Stateless dialog listener that forwards the dialog and the pressed button's index to
 * SettingsCard.onDialogButtonClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        SettingsCard.onDialogButtonClick(dialogInterface, n);
    }

}
