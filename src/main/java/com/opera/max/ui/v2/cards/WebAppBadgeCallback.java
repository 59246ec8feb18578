/*
 * Badge listener that, whenever badges change, calls WebAppsCard.onBadgesChanged for the card it
 * was created with.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.webapps.WebAppBadges;

public final class WebAppBadgeCallback implements WebAppBadges.BadgeListener {
    public final WebAppsCard card;

    public WebAppBadgeCallback(WebAppsCard card) {
        this.card = card;
    }

    @Override
    public final void onBadgesChanged() {
        WebAppsCard.onBadgesChanged(this.card);
    }
}
