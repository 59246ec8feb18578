/*
 * Listens to the payments manager and calls VpnNewPlansCard.onRefreshRequested on the card given
 * at construction each time onChanged fires.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.PaymentsManager;

public final class VpnNewPlansCallback implements PaymentsManager.PlanListener {
    public final VpnNewPlansCard card;

    public VpnNewPlansCallback(VpnNewPlansCard card) {
        this.card = card;
    }

    @Override
    public final void onChanged() {
        VpnNewPlansCard.onRefreshRequested(this.card);
    }
}
