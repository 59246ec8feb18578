/*
 * Click adapter that fixes one PrivacyReportCard at construction, so a static handler can serve
 * clicks for each card; it keeps no other state.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Passes the held card and clicked view to PrivacyReportCard.handleClick.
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
