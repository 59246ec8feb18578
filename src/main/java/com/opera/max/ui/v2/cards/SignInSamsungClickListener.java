/*
 * Passes its bound card and the clicked view to the card class's static handleClick on every
 * click.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SignInSamsungClickListener implements View.OnClickListener {
    public final SignInSamsungCard card;

    public SignInSamsungClickListener(SignInSamsungCard card) {
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        SignInSamsungCard.handleClick(this.card, view);
    }
}
