package com.opera.max.ui.v2.cards;

/**
 * When run, hands the card to UpgradeFromDeluxeCard.processRemoval.
 */
public final class UpgradeFromDeluxeRunnable implements Runnable {
    public final UpgradeFromDeluxeCard card;

    public UpgradeFromDeluxeRunnable(UpgradeFromDeluxeCard card) {
        this.card = card;
    }

    @Override
    public void run() {
        UpgradeFromDeluxeCard.processRemoval(card);
    }
}
