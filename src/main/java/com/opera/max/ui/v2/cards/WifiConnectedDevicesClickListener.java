/*
 * Adapts View.OnClickListener to the static WifiConnectedDevicesCard.handleClick, passing the card
 * fixed at construction together with the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

// Обработчик нажатия, передающий клик карточке WifiConnectedDevicesCard.
public final class WifiConnectedDevicesClickListener implements View.OnClickListener {

    public final WifiConnectedDevicesCard card;

    public WifiConnectedDevicesClickListener(WifiConnectedDevicesCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        WifiConnectedDevicesCard.handleClick(this.card, view);
    }
}
