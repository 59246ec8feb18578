/*
 * Runnable that calls SignInSamsungCard.handleDelayedRun on the held card when it runs.
 */
package com.opera.max.ui.v2.cards;

public final class SignInSamsungRunnable implements Runnable {
    public final SignInSamsungCard card;

    public SignInSamsungRunnable(com.opera.max.ui.v2.cards.SignInSamsungCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        SignInSamsungCard.handleDelayedRun(card);
    }
}
