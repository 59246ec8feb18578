/*
 * Listens for VpnManager plan changes and calls refreshIfNeeded on the discount card given at
 * construction.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class VpnDiscountActionCallback implements VpnManager.PlanListener {
    public final VpnDiscountCard card;

    public VpnDiscountActionCallback(VpnDiscountCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        this.card.refreshIfNeeded();
    }
}
