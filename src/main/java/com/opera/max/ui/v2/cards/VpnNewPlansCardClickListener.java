/*
 * Click handler passing the card fixed at construction and the clicked view to
 * VpnNewPlansCard.onCardClickedWithView.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class VpnNewPlansCardClickListener implements View.OnClickListener {
	public final VpnNewPlansCard card;

	public VpnNewPlansCardClickListener(VpnNewPlansCard card) {
		this.card = card;
	}

	@Override
	public final void onClick(View view) {
		VpnNewPlansCard.onCardClickedWithView(card, view);
	}
}
