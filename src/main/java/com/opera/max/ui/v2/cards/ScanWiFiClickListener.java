/*
 * Click listener bound to one ScanWiFiButtonCard; each click passes that card and the clicked view
 * to ScanWiFiButtonCard.onButtonClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ScanWiFiClickListener implements View.OnClickListener {
    public final ScanWiFiButtonCard card;

    public ScanWiFiClickListener(ScanWiFiButtonCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        ScanWiFiButtonCard.onButtonClick(card, view);
    }
}
