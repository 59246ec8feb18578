/*
 * Listens for country changes and calls LocationDisconnectedCard.checkCard on the card given at
 * construction each time the country changes.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.CountryManager;

public final class LocationDisconnectedCallback implements CountryManager.CountryListener {
    public final LocationDisconnectedCard card;

    public LocationDisconnectedCallback(LocationDisconnectedCard card) {
        this.card = card;
    }

    @Override
    public final void onCountryChanged() {
        LocationDisconnectedCard.checkCard(this.card);
    }
}
