/*
 * Click listener that passes each click, with the clicked view, to
 * SavingsSummaryCard.handleDetailsClick for the card given at construction.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SavingsSummaryDetailsClickListener implements View.OnClickListener {
    public final SavingsSummaryCard card;

    public SavingsSummaryDetailsClickListener(SavingsSummaryCard savingsSummaryCard) {
        this.card = savingsSummaryCard;
    }

    @Override
    public final void onClick(View view) {
        SavingsSummaryCard.handleDetailsClick(this.card, view);
    }
}
