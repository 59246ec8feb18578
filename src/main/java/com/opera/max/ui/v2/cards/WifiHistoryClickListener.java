/*
 * Click listener that keeps a WifiHistoryCard and a Context fixed at construction and passes both,
 * with the clicked view, to the card's static handler on every click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

public final class WifiHistoryClickListener implements View.OnClickListener {
    public final WifiHistoryCard card;
    public final Context context;

    public WifiHistoryClickListener(WifiHistoryCard card, Context context) {
        this.card = card;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        WifiHistoryCard.handleClick(card, context, view);
    }
}
