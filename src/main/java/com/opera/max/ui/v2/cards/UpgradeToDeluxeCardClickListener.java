/*
 * Holds one UpgradeToDeluxeCard, fixed at construction, and calls its onDeluxeClicked with
 * whichever view was clicked, so one instance can serve several views.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards view clicks to the card's UpgradeToDeluxeCard.onDeluxeClicked.
 */
public final class UpgradeToDeluxeCardClickListener implements View.OnClickListener {
    public final UpgradeToDeluxeCard card;

    public UpgradeToDeluxeCardClickListener(UpgradeToDeluxeCard card) { this.card = card; }

    @Override
    public final void onClick(View view) { card.onDeluxeClicked(view); }
}
