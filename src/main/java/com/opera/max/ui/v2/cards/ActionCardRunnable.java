/*
 * Runnable that, each time it runs, hands the card captured at construction to ActionCard.remove.
 */
package com.opera.max.ui.v2.cards;

public final class ActionCardRunnable implements Runnable {
    public final ActionCard card;

    public ActionCardRunnable(ActionCard actionCard) {
        this.card = actionCard;
    }

    @Override
    public final void run() {
        ActionCard.remove(this.card);
    }
}
