/*
 * Listens for TimeManager time changes and calls YouAreAtRiskCard.handleStatsChanged on the card
 * given at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.TimeManager;

public final class YouAreAtRiskTimeCallback implements TimeManager.TimeChangeListener {
    public final YouAreAtRiskCard card;

    public YouAreAtRiskTimeCallback(YouAreAtRiskCard card) {
        this.card = card;
    }

    @Override
    public final void onTimeChanged() {
        YouAreAtRiskCard.handleStatsChanged(this.card);
    }
}
