/*
 * Click listener that keeps the Free Basics entry given at construction and passes it, with the
 * clicked view, to FreeBasicsCard.onWebAppClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.webapps.WebAppManager;

public final class FreeBasicsClickListener
implements View.OnClickListener {
    public final WebAppManager.WebAppEntry webApp;

    public FreeBasicsClickListener(WebAppManager.WebAppEntry webApp) {
        this.webApp = webApp;
    }

    @Override
    public final void onClick(View view) {
        FreeBasicsCard.onWebAppClick(this.webApp, view);
    }
}
