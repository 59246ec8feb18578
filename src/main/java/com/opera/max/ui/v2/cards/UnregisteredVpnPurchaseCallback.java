/*
 * When VPN verification completes, hands the held card to
 * UnregisteredVpnPurchaseCard.handleVerifyResult.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class UnregisteredVpnPurchaseCallback implements VpnManager.VerifyCallback {
	public final UnregisteredVpnPurchaseCard card;

	public UnregisteredVpnPurchaseCallback(UnregisteredVpnPurchaseCard card) {
		this.card = card;
	}

	@Override
	public final void onComplete() {
		UnregisteredVpnPurchaseCard.handleVerifyResult(card);
	}
}
