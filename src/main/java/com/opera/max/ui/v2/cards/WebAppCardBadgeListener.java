/*
 * Badge listener that asks WebAppCard.refreshBadgeOf to update the held card whenever WebAppBadges
 * reports that badges changed.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.webapps.WebAppBadges;

public final class WebAppCardBadgeListener implements WebAppBadges.BadgeListener {
    public final WebAppCard card;

    public WebAppCardBadgeListener(WebAppCard webAppCard) {
        this.card = webAppCard;
    }

    @Override
    public final void onBadgesChanged() {
        WebAppCard.refreshBadgeOf(this.card);
    }
}
