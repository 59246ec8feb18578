/*
 * Click listener that passes each click, its view and the wrapped listener to
 * BaseCard.postClickWithView for the held card, instead of calling the wrapped listener itself.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ButtonTimeoutClickListener implements View.OnClickListener {
    public final BaseCard card;
    public final View.OnClickListener clickListener;

    public ButtonTimeoutClickListener(BaseCard card, View.OnClickListener clickListener) {
        super();
        this.card = card;
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(View view) {
        BaseCard.postClickWithView(this.card, this.clickListener, view);
    }
}
