package com.opera.max.ui.v2.cards;

/**
 * Runnable that calls showReport on the card fixed at construction.
 */
public final class WastedReportDismissRunnable implements Runnable {
    public final WastedReportCard card;

    public WastedReportDismissRunnable(WastedReportCard wrapper) {
        this.card = wrapper;
    }

    @Override
    public final void run() {
        WastedReportCard.showReport(this.card);
    }
}
