/*
 * Click handler that, like the primary listener, forwards the stored card and the clicked view to
 * WastedReportCard.onPrimaryClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WastedReportCardSecondaryClickListener implements View.OnClickListener {
	public final WastedReportCard card;

	public WastedReportCardSecondaryClickListener(WastedReportCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		WastedReportCard.onPrimaryClick(card, view);
	}
}
