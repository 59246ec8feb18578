/*
 * Forwards a click to PrivacySummaryCard.handleFirstClick for the captured card; its sibling
 * listener routes to handleSecondClick instead.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class PrivacySummaryFirstClickListener implements View.OnClickListener {
    public final PrivacySummaryCard card;

    public PrivacySummaryFirstClickListener(PrivacySummaryCard _card) {
        card = _card;
    }

    @Override
    public final void onClick(View _view) {
        PrivacySummaryCard.handleFirstClick(card, _view);
    }
}
