package com.opera.max.ui.v2.cards;

/**
 * When run, asks the card to remove itself through UpgradeFromDeluxeCard.removeCard.
 */
public final class UpgradeFromDeluxeRunnable implements Runnable {
    public final UpgradeFromDeluxeCard card;

    public UpgradeFromDeluxeRunnable(UpgradeFromDeluxeCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        card.removeCard();
    }
}
