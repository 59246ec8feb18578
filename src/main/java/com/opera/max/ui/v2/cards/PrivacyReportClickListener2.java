/*
 * Click listener that passes each click, with the clicked view, to PrivacyReportCard.handleClick
 * for the card given at construction.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportClickListener2 implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportClickListener2(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public void onClick(View v) {
        PrivacyReportCard.handleClick(card, v);
    }
}
