package com.opera.max.ui.v2.cards;

/**
 * Runnable that calls PrivacyReportCard.refresh with the card it holds.
 */
public final class PrivacyReportRefresher implements Runnable {
	public final PrivacyReportCard card;

	public PrivacyReportRefresher(PrivacyReportCard card) {
		this.card = card;
	}

	@Override
	public final void run() {
		PrivacyReportCard.refresh(card);
	}
}
