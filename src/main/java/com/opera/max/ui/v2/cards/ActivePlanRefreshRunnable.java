/*
 * When run, calls ActivePlanCard.applyFreeNudgeFor on the card it was built with.
 */
package com.opera.max.ui.v2.cards;

public final class ActivePlanRefreshRunnable implements Runnable {
    public final ActivePlanCard card;

    public ActivePlanRefreshRunnable(ActivePlanCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        ActivePlanCard.applyFreeNudgeFor(this.card);
    }
}
