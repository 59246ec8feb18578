/*
 * Binds one PrivacyReportCard at construction through a public final field, so every tap is routed
 * to that same card.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Passes each tap, with its view, to PrivacyReportCard.handleClick.
 */
public final class PrivacyReportCardTapListener implements View.OnClickListener {
    public final PrivacyReportCard card;

    public PrivacyReportCardTapListener(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        PrivacyReportCard.handleClick(card, v);
    }
}
