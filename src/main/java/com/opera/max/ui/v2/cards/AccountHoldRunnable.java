/*
 * When run, calls AccountHoldCard.requestRemovalFor on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class AccountHoldRunnable implements Runnable {
    public final AccountHoldCard card;

    public AccountHoldRunnable(AccountHoldCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        AccountHoldCard.requestRemovalFor(this.card);
    }
}
