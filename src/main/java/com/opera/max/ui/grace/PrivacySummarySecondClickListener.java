/*
 * Forwards a click to PrivacySummaryCard.handleSecondClick for the captured card, the counterpart
 * of the listener that calls handleFirstClick.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class PrivacySummarySecondClickListener implements View.OnClickListener {
    public final PrivacySummaryCard card;

    public PrivacySummarySecondClickListener(PrivacySummaryCard _card) {
        card = _card;
    }

    @Override
    public final void onClick(View _view) {
        PrivacySummaryCard.handleSecondClick(card, _view);
    }
}
