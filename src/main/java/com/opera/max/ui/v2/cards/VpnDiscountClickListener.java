/*
 * Passes its bound card and the clicked view to VpnDiscountCard.onCardClickedWithView on every
 * click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class VpnDiscountClickListener implements View.OnClickListener {
    public final VpnDiscountCard card;

    public VpnDiscountClickListener(VpnDiscountCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        VpnDiscountCard.onCardClickedWithView(this.card, view);
    }
}
