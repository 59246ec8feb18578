/*
 * Click listener bound to one UnregisteredVpnPurchaseCard; each click hands that card and the
 * clicked view to UnregisteredVpnPurchaseCard.handleVerifyClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class UnregisteredVpnClickListener implements View.OnClickListener {
    public final UnregisteredVpnPurchaseCard card;

    public UnregisteredVpnClickListener(UnregisteredVpnPurchaseCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        UnregisteredVpnPurchaseCard.handleVerifyClick(card, view);
    }
}
