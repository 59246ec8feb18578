/*
 * Click listener that pairs a card with another listener and, on each click, passes both plus the
 * clicked view to BaseCard.postClickDelayed.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class CardClickDelegate implements View.OnClickListener {
    public final BaseCard delegate;
    public final View.OnClickListener listener;

    public CardClickDelegate(BaseCard delegate, View.OnClickListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        BaseCard.postClickDelayed(delegate, listener, view);
    }
}
