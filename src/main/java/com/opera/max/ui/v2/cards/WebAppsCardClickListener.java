/*
 * Forwards each click, together with the card given at construction, to WebAppsCard.onCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WebAppsCardClickListener implements View.OnClickListener {
    public final WebAppsCard card;

    public WebAppsCardClickListener(WebAppsCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        WebAppsCard.onCardClick(this.card, v);
    }
}
