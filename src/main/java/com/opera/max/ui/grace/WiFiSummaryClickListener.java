/*
 * Forwards a click to WiFiSummaryCard.handlePremiumClick for the captured card, passing the
 * clicked view.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class WiFiSummaryClickListener implements View.OnClickListener {
    public final WiFiSummaryCard card;

    public WiFiSummaryClickListener(WiFiSummaryCard _card) {
        card = _card;
    }

    @Override
    public final void onClick(View _view) {
        WiFiSummaryCard.handlePremiumClick(card, _view);
    }
}
