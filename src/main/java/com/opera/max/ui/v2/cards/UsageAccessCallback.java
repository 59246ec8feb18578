/*
 * Reacts to each usage access change by calling UsageAccessCard.onScheduleCheck on the held card.
 */
package com.opera.max.ui.v2.cards;

public final class UsageAccessCallback implements com.opera.max.web.UsageAccessHelper.UsageAccessListener {
    public final UsageAccessCard card;

    public UsageAccessCallback(UsageAccessCard card) {
        this.card = card;
    }

    @Override
    public final void onAccessChanged() {
        UsageAccessCard.onScheduleCheck(card);
    }
}
