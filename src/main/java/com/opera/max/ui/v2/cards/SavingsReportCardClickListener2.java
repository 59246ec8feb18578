package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Ties a click to one SavingsReportCard, passing it and the clicked view to onCardClick.
 */
public final class SavingsReportCardClickListener2 implements View.OnClickListener {
    public final SavingsReportCard card;

    public SavingsReportCardClickListener2(SavingsReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        SavingsReportCard.onCardClick(this.card, view);
    }
}
