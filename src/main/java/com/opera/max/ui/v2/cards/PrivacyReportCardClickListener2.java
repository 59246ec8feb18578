/*
 * Click listener that hands each click and its view to PrivacyReportCard.handleClick for the card
 * given at construction.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportCardClickListener2 implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportCardClickListener2(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        PrivacyReportCard.handleClick(card, v);
    }
}
