/*
 * When run, calls UsageAccessCard.onOpenUsageSettings on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class UsageAccessRefreshRunnable implements Runnable {
    public final UsageAccessCard card;

    public UsageAccessRefreshRunnable(UsageAccessCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        UsageAccessCard.onOpenUsageSettings(this.card);
    }
}
