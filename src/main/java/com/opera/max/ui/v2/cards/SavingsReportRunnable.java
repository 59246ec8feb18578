package com.opera.max.ui.v2.cards;

/**
 * Runnable that, when run, calls SavingsReportCard.runRefresh for the card it was created with.
 */
public final class SavingsReportRunnable implements Runnable {
    public final SavingsReportCard card;

    public SavingsReportRunnable(SavingsReportCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        SavingsReportCard.runRefresh(this.card);
    }
}
