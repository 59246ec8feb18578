/*
 * Click listener with no state of its own; every click hands the clicked view straight to the
 * card's static handler.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * Opens the launcher through UltraLauncherLinkCard.onLauncherClick.
 */
public final class WebAppsClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        UltraLauncherLinkCard.onLauncherClick(view);
    }
}
