/*
 * Forwards every click, with the clicked view, to FacebookVideoAutoplayCard.onEnableAutoplayClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class FacebookAutoplayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        FacebookVideoAutoplayCard.onEnableAutoplayClick(v);
    }
}
