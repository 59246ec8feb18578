/*
 * Click listener that forwards each click, with its view and the card given at construction, to
 * ConnectedDevicesScanCard.handleCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ConnectedDevicesScanCardClickListener implements View.OnClickListener {
    public final ConnectedDevicesScanCard card;

    public ConnectedDevicesScanCardClickListener(ConnectedDevicesScanCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        ConnectedDevicesScanCard.handleCardClick(card, v);
    }
}
