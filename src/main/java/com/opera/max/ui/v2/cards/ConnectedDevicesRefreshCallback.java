/*
 * Relays plan changes to one connected-devices scan card: each onPlanChanged call asks
 * ConnectedDevicesScanCard to recompute that card's scan state.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class ConnectedDevicesRefreshCallback implements PlanManager.PlanListener {
    public final ConnectedDevicesScanCard card;

    public ConnectedDevicesRefreshCallback(ConnectedDevicesScanCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        ConnectedDevicesScanCard.updateScanState(card);
    }
}
