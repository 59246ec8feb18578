/*
 * Click listener that passes each click, with the clicked view, to
 * SavingsSummaryCard.handleActionClick for the card given at construction.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SavingsSummaryActionClickListener implements View.OnClickListener {
    public final SavingsSummaryCard card;

    public SavingsSummaryActionClickListener(SavingsSummaryCard savingsSummaryCard) {
        this.card = savingsSummaryCard;
    }

    @Override
    public final void onClick(View view) {
        SavingsSummaryCard.handleActionClick(this.card, view);
    }
}
