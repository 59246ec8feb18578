/*
 * Receives BaseTimer change callbacks and forwards both the held AddTimeCard and the changed timer
 * to AddTimeCard.onBoostChanged.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.boost.BaseTimer;

public final class AddTimeCardBoostListener implements BaseTimer.TimerListener {
	public final AddTimeCard card;

	public AddTimeCardBoostListener(AddTimeCard card) {
		this.card = card;
	}

	@Override
	public final void onTimerChanged(BaseTimer timer) {
		AddTimeCard.onBoostChanged(card, timer);
	}
}
