/*
 * Holds one UpgradeToDeluxeCardBig, fixed at construction, and calls its onDeluxeBigClicked with
 * whichever view was clicked, so one instance can serve several views.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards view clicks to the card's UpgradeToDeluxeCardBig.onDeluxeBigClicked.
 */
public final class UpgradeToDeluxeCardBigClickListener implements View.OnClickListener {
    public final UpgradeToDeluxeCardBig card;

    public UpgradeToDeluxeCardBigClickListener(UpgradeToDeluxeCardBig card) { this.card = card; }

    @Override
    public final void onClick(View view) { card.onDeluxeBigClicked(view); }
}
