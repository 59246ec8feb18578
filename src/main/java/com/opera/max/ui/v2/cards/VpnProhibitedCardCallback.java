/*
 * On every VpnMonitor state change, calls VpnProhibitedCard.checkProhibition with the card given
 * at construction; the state itself is not passed.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.VpnMonitor;

public final class VpnProhibitedCardCallback implements VpnMonitor.VpnStateListener {
	public final VpnProhibitedCard card;

	public VpnProhibitedCardCallback(VpnProhibitedCard card) {
		this.card = card;
	}

	@Override
	public final void onVpnStateChanged() {
		VpnProhibitedCard.checkProhibition(card);
	}
}
