/*
 * When run, calls DnsActiveCardSmall.dispatchCardRemoval on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class DnsActiveRunnable implements Runnable {
    public final DnsActiveCardSmall card;

    public DnsActiveRunnable(DnsActiveCardSmall card) {
        this.card = card;
    }

    @Override
    public final void run() {
        DnsActiveCardSmall.dispatchCardRemoval(this.card);
    }
}
