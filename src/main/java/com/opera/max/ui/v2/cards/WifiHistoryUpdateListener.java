/*
 * Plan listener that asks WifiHistoryCard.refreshState, on every plan change, to refresh the
 * single card it was built for.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class WifiHistoryUpdateListener implements PlanManager.PlanListener {
    public final WifiHistoryCard card;

    public WifiHistoryUpdateListener(WifiHistoryCard wifiHistoryCard) {
        this.card = wifiHistoryCard;
    }

    @Override
    public final void onPlanChanged() {
        WifiHistoryCard.refreshState(card);
    }

}
