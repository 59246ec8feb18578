/*
 * Routes a button click to a static handler on the simple savings card. The card is fixed when the
 * listener is built.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Passes the held card and clicked view to SavingsReportSimpleCard.onPrimaryButtonClick.
 */
public final class SavingsReportClickListener implements View.OnClickListener {
    public final SavingsReportSimpleCard card;

    public SavingsReportClickListener(SavingsReportSimpleCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        SavingsReportSimpleCard.onPrimaryButtonClick(this.card, view);
    }
}
