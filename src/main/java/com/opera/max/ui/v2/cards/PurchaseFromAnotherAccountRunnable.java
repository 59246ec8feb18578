package com.opera.max.ui.v2.cards;

/**
 * Deferred call to requestRemoval for the bound card when run.
 */
public final class PurchaseFromAnotherAccountRunnable implements Runnable {
    public final PurchaseFromAnotherAccountCard card;

    public PurchaseFromAnotherAccountRunnable(PurchaseFromAnotherAccountCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        this.card.requestRemoval();
    }
}
