/*
 * Click listener bound to one PrivacyReportCard; each click passes that card and the clicked view
 * to the card's static handler.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportClickListener4 implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportClickListener4(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        PrivacyReportCard.handleClick(card, view);
    }
}
