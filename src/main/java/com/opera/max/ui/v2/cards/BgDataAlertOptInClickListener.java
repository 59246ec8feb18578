/*
 * Click listener that passes each tap, with the card it was built for, to
 * BgDataAlertOptInCard.onTurnOnClicked.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class BgDataAlertOptInClickListener
implements View.OnClickListener {
    public final BgDataAlertOptInCard card;

    public BgDataAlertOptInClickListener(BgDataAlertOptInCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        BgDataAlertOptInCard.onTurnOnClicked(this.card, view);
    }
}
