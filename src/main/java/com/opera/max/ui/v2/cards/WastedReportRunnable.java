/*
 * Runnable that calls WastedReportCard.showReport on the card captured at construction, once for
 * each time it is run.
 */
package com.opera.max.ui.v2.cards;

public final class WastedReportRunnable implements Runnable {
    public final WastedReportCard card;

    public WastedReportRunnable(WastedReportCard wastedReportCard) {
        this.card = wastedReportCard;
    }

    @Override
    public final void run() {
        WastedReportCard.showReport(this.card);
    }
}
