/*
 * Routes clicks to ShareCard.handleShareClick with the held card and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ShareCardClickListener implements View.OnClickListener {
    public final com.opera.max.ui.v2.cards.ShareCard card;

    public ShareCardClickListener(com.opera.max.ui.v2.cards.ShareCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View v) {
        ShareCard.handleShareClick(card, v);
    }
}
