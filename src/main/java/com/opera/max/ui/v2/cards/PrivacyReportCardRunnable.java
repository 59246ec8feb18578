/*
 * Holds one final PrivacyReportCard reference, so anything that accepts a Runnable can later
 * trigger the static refresh on exactly that card.
 */
package com.opera.max.ui.v2.cards;

// Runnable, вызывающий PrivacyReportCard.refresh() для своей карточки.
public final class PrivacyReportCardRunnable implements Runnable {

    public final PrivacyReportCard card;

    public PrivacyReportCardRunnable(PrivacyReportCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        PrivacyReportCard.refresh(this.card);
    }
}
