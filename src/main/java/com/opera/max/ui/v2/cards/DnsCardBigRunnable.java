/*
 * When run, calls DnsCardBig.dispatchCardRemoval on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class DnsCardBigRunnable implements Runnable {
    public final DnsCardBig card;

    public DnsCardBigRunnable(DnsCardBig card) {
        this.card = card;
    }

    @Override
    public final void run() {
        DnsCardBig.dispatchCardRemoval(this.card);
    }
}
