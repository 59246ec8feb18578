package com.opera.max.ui.v2.cards;

/**
 * Runnable that passes the card captured at construction to PrivacyReportCard.refresh.
 */
public final class PrivacyReportRunnable2 implements Runnable {
    public final PrivacyReportCard card;

    public PrivacyReportRunnable2(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        PrivacyReportCard.refresh(card);
    }
}
