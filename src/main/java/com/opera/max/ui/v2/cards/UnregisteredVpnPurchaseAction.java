/*
 * VpnManager plan-change listener bound to one UnregisteredVpnPurchaseCard; each plan change calls
 * UnregisteredVpnPurchaseCard.handleRefresh with that card.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class UnregisteredVpnPurchaseAction implements VpnManager.PlanChangeListener {
    public final UnregisteredVpnPurchaseCard card;

    public UnregisteredVpnPurchaseAction(UnregisteredVpnPurchaseCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        UnregisteredVpnPurchaseCard.handleRefresh(card);
    }
}
