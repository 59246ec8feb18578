/*
 * Runnable bound to one UnregisteredVpnPurchaseCard that, when run, passes it to
 * UnregisteredVpnPurchaseCard.handleRemoval.
 */
package com.opera.max.ui.v2.cards;

public final class UnregisteredVpnPurchaseRunnable implements Runnable {
    public final UnregisteredVpnPurchaseCard card;

    public UnregisteredVpnPurchaseRunnable(UnregisteredVpnPurchaseCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        UnregisteredVpnPurchaseCard.handleRemoval(card);
    }
}
