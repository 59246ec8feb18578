package com.opera.max.ui.v2.cards;

import app.seldevo.PaymentsManager;

/**
 * Refreshes the card through refreshContent on every PaymentsManager plan change.
 */
public final class UpgradeFromDeluxeCardListener implements PaymentsManager.PlanListener {
    public final UpgradeFromDeluxeCard card;

    public UpgradeFromDeluxeCardListener(UpgradeFromDeluxeCard card) {
        this.card = card;
    }

    @Override
    public final void onChanged() {
        card.refreshContent();
    }
}
