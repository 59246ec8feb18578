/*
 * Dialog cancel listener that passes each cancellation, with its dialog, to
 * UnregisteredVpnPurchaseCard.onDialogCancelled for the held card.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class UnregisteredVpnPurchaseCancelListener implements DialogInterface.OnCancelListener {
    public final UnregisteredVpnPurchaseCard card;

    public UnregisteredVpnPurchaseCancelListener(UnregisteredVpnPurchaseCard card) {
        super();
        this.card = card;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        UnregisteredVpnPurchaseCard.onDialogCancelled(this.card, dialogInterface);
    }
}
