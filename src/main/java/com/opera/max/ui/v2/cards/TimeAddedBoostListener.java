/*
 * Timer listener that forwards each change, together with the BaseTimer that reported it, to
 * TimeAddedCard.onBoostUpdate for the held card.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.boost.BaseTimer;

public final class TimeAddedBoostListener implements BaseTimer.TimerListener {
    public final TimeAddedCard card;

    public TimeAddedBoostListener(TimeAddedCard timeAddedCard) {
        this.card = timeAddedCard;
    }

    @Override
    public final void onTimerChanged(BaseTimer timer) {
        TimeAddedCard.onBoostUpdate(this.card, timer);
    }
}
