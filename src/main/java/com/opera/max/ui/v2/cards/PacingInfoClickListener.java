/*
 * Forwards each click to PacingInfoCard.handleClick together with the card it holds and the
 * clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PacingInfoClickListener implements View.OnClickListener {

	public final PacingInfoCard card;

	@Override
	public final void onClick(View view) {
		PacingInfoCard.handleClick(card, view);
	}

	public PacingInfoClickListener(PacingInfoCard pacinginfocard) {
		card = pacinginfocard;
	}
}
