/*
 * Click listener that calls YouAreAtRiskCard.handleOpenClick with the held card and the clicked
 * view, which starts the activity from BoostNotificationManager.getOpenIntent.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class YouAreAtRiskClickListener implements View.OnClickListener {
    public final YouAreAtRiskCard card;

    public YouAreAtRiskClickListener(YouAreAtRiskCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        YouAreAtRiskCard.handleOpenClick(card, v);
    }
}
