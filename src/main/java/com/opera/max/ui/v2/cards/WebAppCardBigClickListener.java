/*
 * Binds one WebAppCardBig to one web app entry; each click passes both, together with the clicked
 * view, to WebAppCardBig.openWebAppOf.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WebAppCardBigClickListener implements android.view.View.OnClickListener {
    public final WebAppCardBig card;
    public final com.opera.max.webapps.WebAppManager.WebAppEntry app;

    public WebAppCardBigClickListener(WebAppCardBig webAppCardBig, com.opera.max.webapps.WebAppManager.WebAppEntry webAppEntry) {
        this.card = webAppCardBig;
        this.app = webAppEntry;
    }

    @Override
    public final void onClick(View view) {
        WebAppCardBig.openWebAppOf(this.card, this.app, view);
    }
}
