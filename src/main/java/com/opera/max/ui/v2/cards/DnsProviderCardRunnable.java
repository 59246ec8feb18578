/*
 * Runnable that passes its stored card to the static DnsProviderCardSmall.removeCard when run.
 */
package com.opera.max.ui.v2.cards;

public final class DnsProviderCardRunnable implements Runnable {
    public final DnsProviderCardSmall card;

    public DnsProviderCardRunnable(DnsProviderCardSmall card) {
        this.card = card;
    }

    @Override
    public final void run() {
        DnsProviderCardSmall.removeCard(card);
    }
}
