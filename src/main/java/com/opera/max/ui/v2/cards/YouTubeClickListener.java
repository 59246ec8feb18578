/*
 * Passes its bound card and the clicked view to the card class's static handleTryClick on every
 * click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class YouTubeClickListener implements View.OnClickListener {
    public final YouTubeCard card;

    public YouTubeClickListener(YouTubeCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        YouTubeCard.handleTryClick(this.card, view);
    }
}
