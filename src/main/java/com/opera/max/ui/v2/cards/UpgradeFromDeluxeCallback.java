/*
 * Plan change listener that refreshes the content of the UpgradeFromDeluxeCard it holds whenever
 * the plan reports a change.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

public final class UpgradeFromDeluxeCallback implements PlanManager.PlanListener {
    public final UpgradeFromDeluxeCard card;

    public UpgradeFromDeluxeCallback(UpgradeFromDeluxeCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        card.refreshContent();
    }
}
