package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Holds the card so the static SavingsReportCard.onCardClick receives it together with the
 * clicked view.
 */
public final class SavingsReportCardClickListener implements View.OnClickListener {
    public final SavingsReportCard card;

    public SavingsReportCardClickListener(SavingsReportCard savingsReportCard) {
        this.card = savingsReportCard;
    }

    @Override
    public final void onClick(View view) {
        SavingsReportCard.onCardClick(this.card, view);
    }
}
