/*
 * Click adapter that passes its stored card and the clicked view to the static
 * WebAppNotificationsCard.badgeClickedOf on every click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WebAppNotificationsCardClickListener implements View.OnClickListener {
    public final WebAppNotificationsCard card;

    public WebAppNotificationsCardClickListener(WebAppNotificationsCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        WebAppNotificationsCard.badgeClickedOf(card, view);
    }
}
