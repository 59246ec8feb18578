/*
 * Click listener that passes each click, with the clicked view, to
 * SavingsSummaryCard.handlePremiumClick for the card given at construction.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SavingsSummaryPremiumClickListener implements View.OnClickListener {
    public final SavingsSummaryCard card;

    public SavingsSummaryPremiumClickListener(SavingsSummaryCard savingsSummaryCard) {
        this.card = savingsSummaryCard;
    }

    @Override
    public final void onClick(View view) {
        SavingsSummaryCard.handlePremiumClick(this.card, view);
    }
}
