/*
 * Listens to the payments manager and calls refreshIfNeeded on the discount card given at
 * construction.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.PaymentsManager;

public final class VpnDiscountCallback implements PaymentsManager.PlanListener {
    public final VpnDiscountCard card;

    public VpnDiscountCallback(VpnDiscountCard card) {
        this.card = card;
    }

    @Override
    public final void onChanged() {
        this.card.refreshIfNeeded();
    }
}
