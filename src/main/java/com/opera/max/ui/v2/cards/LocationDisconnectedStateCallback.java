/*
 * Listens for PlanManager plan changes and calls LocationDisconnectedCard.refreshCardState on the
 * card given at construction each time one arrives.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class LocationDisconnectedStateCallback implements PlanManager.PlanListener {
    public final LocationDisconnectedCard card;

    public LocationDisconnectedStateCallback(LocationDisconnectedCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        LocationDisconnectedCard.refreshCardState(this.card);
    }
}
