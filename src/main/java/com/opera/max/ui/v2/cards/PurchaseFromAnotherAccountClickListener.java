package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Purchase click handler that passes the view to the card's onPurchaseClicked.
 */
public final class PurchaseFromAnotherAccountClickListener implements View.OnClickListener {
    public final PurchaseFromAnotherAccountCard card;

    public PurchaseFromAnotherAccountClickListener(PurchaseFromAnotherAccountCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        this.card.onPurchaseClicked(view);
    }
}
