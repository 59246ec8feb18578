/*
 * Country listener that answers every country change by calling
 * LocationBrowsingFromCard.refreshCard with the card it was built with, keeping no other state.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.CountryManager;

public final class LocationBrowsingFromCardCallback implements CountryManager.CountryListener {
    public final LocationBrowsingFromCard card;

    public LocationBrowsingFromCardCallback(LocationBrowsingFromCard card) {
        this.card = card;
    }

    @Override
    public final void onCountryChanged() {
        LocationBrowsingFromCard.refreshCard(card);
    }
}
