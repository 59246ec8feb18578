/*
 * Listens to a timer and passes the bound card, together with the timer that reported the change,
 * to YouAreAtRiskCard.handleBoostChanged.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.boost.BaseTimer;

public final class YouAreAtRiskBoostCallback implements BaseTimer.TimerListener {
    public final YouAreAtRiskCard card;

    public YouAreAtRiskBoostCallback(YouAreAtRiskCard card) {
        this.card = card;
    }

    @Override
    public final void onTimerChanged(BaseTimer baseTimer) {
        YouAreAtRiskCard.handleBoostChanged(this.card, baseTimer);
    }
}
