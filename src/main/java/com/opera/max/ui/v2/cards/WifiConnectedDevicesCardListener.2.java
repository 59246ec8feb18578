package com.opera.max.ui.v2.cards;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

// Передаёт изменения состояния сети карточке WifiConnectedDevicesCard.
public final class WifiConnectedDevicesCardListener implements ConnectivityMonitor.ConnectivityListener {
    /**
     * The card is held strongly, so it stays reachable for as long as this listener is registered
     * with the monitor.
     */
    public final WifiConnectedDevicesCard card;

    public WifiConnectedDevicesCardListener(WifiConnectedDevicesCard card) {
        this.card = card;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        // Делегирование обработчику в основном классе.
        WifiConnectedDevicesCard.handleNetworkChange(this.card, networkInfo);
    }
}
