/*
 * Routes clicks to UsageAccessCard.onCardClickedWithView with the held card and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class UsageAccessClickListener implements View.OnClickListener {
    public final UsageAccessCard card;

    public UsageAccessClickListener(UsageAccessCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        UsageAccessCard.onCardClickedWithView(card, v);
    }
}
