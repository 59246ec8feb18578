/*
 * Lets an UpgradeFromDeluxeCard register a plain View.OnClickListener that reaches its
 * onCardClicked method, with the target fixed at construction in the public final field.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Routes clicks to UpgradeFromDeluxeCard.onCardClicked for the held card.
 */
public final class UpgradeFromDeluxeClickListener implements View.OnClickListener {
    public final UpgradeFromDeluxeCard card;

    public UpgradeFromDeluxeClickListener(UpgradeFromDeluxeCard upgradeFromDeluxeCard) {
        this.card = upgradeFromDeluxeCard;
    }

    @Override
    public final void onClick(View view) {
        card.onCardClicked(view);
    }

}
