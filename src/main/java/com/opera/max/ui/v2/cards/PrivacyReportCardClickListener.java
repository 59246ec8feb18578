package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Passes the held card and clicked view to PrivacyReportCard.onCardClick.
 */
public final class PrivacyReportCardClickListener implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportCardClickListener(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        PrivacyReportCard.onCardClick(card, view);
    }
}
