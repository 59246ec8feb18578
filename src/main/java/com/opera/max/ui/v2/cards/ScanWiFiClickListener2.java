/*
 * Forwards each click to ScanWiFiCard.onButtonClick, passing the held card and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ScanWiFiClickListener2 implements View.OnClickListener {
	public final ScanWiFiCard card;

	public ScanWiFiClickListener2(ScanWiFiCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		ScanWiFiCard.onButtonClick(card, view);
	}
}
