/*
 * Stateless dialog click listener; each button click, with its dialog and button index, goes to
 * UnregisteredVpnPurchaseCard.ignoreDialogClick.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class UnregisteredVpnPurchaseDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        UnregisteredVpnPurchaseCard.ignoreDialogClick(dialogInterface, which);
    }
}
