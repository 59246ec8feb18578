package com.opera.max.ui.v2.cards;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager.PlanListener;

/**
 * Any plan change refreshes the held card. No plan details are passed along. Network changes are
 * passed on to the card with the new network.
 */
public final class WifiConnectedDevicesCardListener implements PlanListener, ConnectivityMonitor.NetworkListener {
    /**
     * The card is held strongly, so it stays reachable for as long as this listener is registered
     * with the monitor.
     */
    public final WifiConnectedDevicesCard card;

    public WifiConnectedDevicesCardListener(WifiConnectedDevicesCard card) {
        super();
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        WifiConnectedDevicesCard.notifyRefresh(this.card);
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        // Делегирование обработчику в основном классе.
        WifiConnectedDevicesCard.handleNetworkChange(this.card, networkInfo);
    }
}
