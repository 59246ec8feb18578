/*
 * When run, calls ActivePlanCard.requestRemovalIfHostFor on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class ActivePlanRunnable implements Runnable {
    public final ActivePlanCard card;

    public ActivePlanRunnable(ActivePlanCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        ActivePlanCard.requestRemovalIfHostFor(this.card);
    }
}
