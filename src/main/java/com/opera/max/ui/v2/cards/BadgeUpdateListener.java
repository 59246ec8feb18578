/*
 * Forwards each badge-change notification to WebAppCardBig.refreshBadgeOf for the single card
 * given at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.webapps.WebAppBadges;

public final class BadgeUpdateListener implements WebAppBadges.BadgeListener {
    public final WebAppCardBig card;

    public BadgeUpdateListener(WebAppCardBig card) {
        this.card = card;
    }

    @Override
    public final void onBadgesChanged() {
        WebAppCardBig.refreshBadgeOf(card);
    }
}
