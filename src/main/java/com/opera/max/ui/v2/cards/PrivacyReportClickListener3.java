/*
 * Binds one PrivacyReportCard to a view click listener, so each click calls
 * PrivacyReportCard.handleClick with that card and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PrivacyReportClickListener3 implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportClickListener3(PrivacyReportCard privacyReportCard) {
        this.card = privacyReportCard;
    }

    @Override
    public final void onClick(View view) {
        PrivacyReportCard.handleClick(card, view);
    }

}
