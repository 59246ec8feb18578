/*
 * Passes its bound card and the clicked view to SunsetCard.handleClick on every click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SunsetClickListener implements View.OnClickListener {
    public final SunsetCard card;

    public SunsetClickListener(SunsetCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        SunsetCard.handleClick(this.card, view);
    }
}
