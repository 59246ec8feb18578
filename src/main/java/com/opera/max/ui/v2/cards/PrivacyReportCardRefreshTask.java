/*
 * Runnable that calls PrivacyReportCard.refresh on the held card each time it runs.
 */
package com.opera.max.ui.v2.cards;

public final class PrivacyReportCardRefreshTask implements Runnable {
    public final PrivacyReportCard card;

    public PrivacyReportCardRefreshTask(PrivacyReportCard card) {
        super();
        this.card = card;
    }

    @Override
    public final void run() {
        PrivacyReportCard.refresh(this.card);
    }
}
