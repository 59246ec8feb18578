package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards each click to PrivacyReportCard.handleClick with the card captured at construction.
 */
public final class PrivacyReportCardClickListener implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportCardClickListener(PrivacyReportCard card) {
        super();
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        PrivacyReportCard.handleClick(this.card, view);
    }
}
