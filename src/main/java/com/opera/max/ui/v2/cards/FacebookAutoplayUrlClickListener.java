/*
 * Click listener holding a URL fixed at construction; each click passes it, with the view, to
 * FacebookVideoAutoplayCard.onFacebookOpenClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class FacebookAutoplayUrlClickListener implements View.OnClickListener {
    public final String url;

    public FacebookAutoplayUrlClickListener(String url) {
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        FacebookVideoAutoplayCard.onFacebookOpenClick(this.url, v);
    }
}
