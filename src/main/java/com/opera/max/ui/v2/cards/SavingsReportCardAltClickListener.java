/*
 * Click adapter that sends each click, together with the card fixed at construction, to the static
 * SavingsReportCard.onCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SavingsReportCardAltClickListener implements View.OnClickListener {
    public final SavingsReportCard card;

    public SavingsReportCardAltClickListener(SavingsReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        SavingsReportCard.onCardClick(card, view);
    }
}
