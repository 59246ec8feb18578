/*
 * Listens to the payments manager and calls ActivePlanCard.refreshPlanViewFor on the bound card
 * each time onChanged fires.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.PaymentsManager;

public final class ActivePlanMonitorCallback implements PaymentsManager.PlanListener {
    public final ActivePlanCard card;

    public ActivePlanMonitorCallback(ActivePlanCard card) {
        this.card = card;
    }

    @Override
    public final void onChanged() {
        ActivePlanCard.refreshPlanViewFor(this.card);
    }
}
