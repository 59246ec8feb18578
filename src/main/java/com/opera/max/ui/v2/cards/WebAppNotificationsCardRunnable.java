/*
 * Runnable that, when run, hands its stored card to the static
 * WebAppNotificationsCard.removeCardOf and holds no other state.
 */
package com.opera.max.ui.v2.cards;

public final class WebAppNotificationsCardRunnable implements Runnable {
    public final WebAppNotificationsCard card;

    public WebAppNotificationsCardRunnable(WebAppNotificationsCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        WebAppNotificationsCard.removeCardOf(card);
    }
}
