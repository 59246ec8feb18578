/*
 * When run, calls VpnDiscountCard.onRequestRemoval on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class VpnDiscountRefreshRunnable implements Runnable {
    public final VpnDiscountCard card;

    public VpnDiscountRefreshRunnable(VpnDiscountCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        VpnDiscountCard.onRequestRemoval(this.card);
    }
}
