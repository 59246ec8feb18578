/*
 * Listens for plan changes from PlanManager and calls ActivePlanCard.updatePlanViewFor on the
 * bound card each time one arrives.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class ActivePlanCallback implements PlanManager.PlanListener {
    public final ActivePlanCard card;

    public ActivePlanCallback(ActivePlanCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        ActivePlanCard.updatePlanViewFor(this.card);
    }
}
