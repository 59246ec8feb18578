/*
 * Stateless dialog button listener; every click forwards the dialog and the button index to
 * ChargeScreenSettingsActivity.dismissDialogNoOp, and it holds no activity reference.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class ChargeScreenCancelListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ChargeScreenSettingsActivity.dismissDialogNoOp(dialogInterface, i);
    }
}
