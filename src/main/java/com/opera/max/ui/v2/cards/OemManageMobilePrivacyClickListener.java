/*
 * Click listener tied to one OemManageMobilePrivacyCard; each click forwards that card together
 * with the clicked view to the static onMobilePrivacyClick handler.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class OemManageMobilePrivacyClickListener implements View.OnClickListener {
    public final OemManageMobilePrivacyCard card;

    public OemManageMobilePrivacyClickListener(OemManageMobilePrivacyCard oemManageMobilePrivacyCard) {
        this.card = oemManageMobilePrivacyCard;
    }

    @Override
    public final void onClick(View view) {
        OemManageMobilePrivacyCard.onMobilePrivacyClick(this.card, view);
    }
}
