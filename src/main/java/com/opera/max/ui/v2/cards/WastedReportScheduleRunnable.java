package com.opera.max.ui.v2.cards;

/**
 * Calls showReport on the held card whenever run.
 */
public final class WastedReportScheduleRunnable implements Runnable {
    public final WastedReportCard card;

    public WastedReportScheduleRunnable(WastedReportCard wastedReportCard) {
        this.card = wastedReportCard;
    }

    @Override
    public final void run() {
        WastedReportCard.showReport(this.card);
    }
}
