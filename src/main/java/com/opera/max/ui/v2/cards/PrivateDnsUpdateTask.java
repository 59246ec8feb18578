/*
 * Runnable that calls AndroidPrivateDnsActiveCard.refresh on the card given at construction, so
 * that refresh can be posted or scheduled like any task.
 */
package com.opera.max.ui.v2.cards;

public final class PrivateDnsUpdateTask implements Runnable {
    public final AndroidPrivateDnsActiveCard card;

    public PrivateDnsUpdateTask(AndroidPrivateDnsActiveCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        AndroidPrivateDnsActiveCard.refresh(card);
    }
}
