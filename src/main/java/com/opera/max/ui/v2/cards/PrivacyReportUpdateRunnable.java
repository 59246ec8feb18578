package com.opera.max.ui.v2.cards;

/**
 * When run, it hands the card to PrivacyReportCard.refresh.
 */
public final class PrivacyReportUpdateRunnable
implements Runnable {
    public final PrivacyReportCard card;

    public PrivacyReportUpdateRunnable(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        PrivacyReportCard.refresh(this.card);
    }
}
