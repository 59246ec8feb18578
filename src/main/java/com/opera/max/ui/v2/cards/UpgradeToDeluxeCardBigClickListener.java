package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Forwards view clicks, with its card, to UpgradeToDeluxeCardBig.handleDeluxeBigClick.
 */
public final class UpgradeToDeluxeCardBigClickListener implements View.OnClickListener {
    public final UpgradeToDeluxeCardBig card;

    public UpgradeToDeluxeCardBigClickListener(UpgradeToDeluxeCardBig card) { this.card = card; }

    @Override
    public final void onClick(View view) { UpgradeToDeluxeCardBig.handleDeluxeBigClick(card, view); }
}
