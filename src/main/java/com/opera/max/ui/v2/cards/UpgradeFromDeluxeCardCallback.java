package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

/**
 * Refreshes the card through refreshContent whenever the VPN plan changes.
 */
public final class UpgradeFromDeluxeCardCallback implements VpnManager.PlanListener {
    public final UpgradeFromDeluxeCard card;

    public UpgradeFromDeluxeCardCallback(UpgradeFromDeluxeCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        card.refreshContent();
    }
}
