package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Passes the held card and clicked view to PrivacyReportCard.handleClick.
 */
public final class PrivacyReportCardAltClickListener implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportCardAltClickListener(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        PrivacyReportCard.handleClick(card, view);
    }
}
