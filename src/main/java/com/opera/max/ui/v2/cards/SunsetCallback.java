/*
 * Listens for PlanManager plan changes and calls SunsetCard.handlePlanChanged on the card given at
 * construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class SunsetCallback implements PlanManager.PlanListener {
    public final SunsetCard card;

    public SunsetCallback(SunsetCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        SunsetCard.handlePlanChanged(this.card);
    }
}
