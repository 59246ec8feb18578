package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.webapps.WebAppManager;

/**
 * Captures the entry at bind time and launches it through FreeBasicsCardBig on click.
 */
public final class FreeBasicsBigClickListener implements View.OnClickListener {
    public final WebAppManager.WebAppEntry webApp;

    public FreeBasicsBigClickListener(WebAppManager.WebAppEntry webApp) {
        this.webApp = webApp;
    }

    @Override
    public final void onClick(View view) {
        FreeBasicsCardBig.onWebAppClick(this.webApp, view);
    }
}
