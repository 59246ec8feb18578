package com.opera.max.ui.v2.cards;

/**
 * Defers requestRemovalFrom for the card captured at construction until run.
 */
public final class NotificationOptInRunnable implements Runnable {
    public final NotificationOptInCard card;

    public NotificationOptInRunnable(NotificationOptInCard notificationOptInCard) {
        this.card = notificationOptInCard;
    }

    @Override
    public final void run() {
        NotificationOptInCard.requestRemovalFrom(this.card);
    }
}
