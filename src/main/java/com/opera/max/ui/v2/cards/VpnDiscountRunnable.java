/*
 * When run, calls VpnDiscountCard.onOpenPremium on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class VpnDiscountRunnable implements Runnable {
    public final VpnDiscountCard card;

    public VpnDiscountRunnable(VpnDiscountCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        VpnDiscountCard.onOpenPremium(this.card);
    }
}
