/*
 * Click adapter that forwards the clicked view and its stored card to the static
 * TopSaversCard.refreshFromClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class TopSaversCardClickListener implements View.OnClickListener {
    public final TopSaversCard card;

    public TopSaversCardClickListener(TopSaversCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        TopSaversCard.refreshFromClick(card, view);
    }
}
