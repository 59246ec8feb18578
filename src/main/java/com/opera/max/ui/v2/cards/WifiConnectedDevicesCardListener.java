package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager.PlanListener;

/**
 * Any plan change refreshes the held card. No plan details are passed along.
 */
public final class WifiConnectedDevicesCardListener implements PlanListener {
    public final WifiConnectedDevicesCard card;

    public WifiConnectedDevicesCardListener(WifiConnectedDevicesCard card) {
        super();
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        WifiConnectedDevicesCard.notifyRefresh(this.card);
    }
}
