/*
 * Runnable holding an AppListCard.AppAdapter that calls the static removeTrailingPlaceholder on
 * that adapter each time it runs.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.ui.v2.cards.AppListCard.AppAdapter;

public final class WebAppCardDeferredRunnable implements Runnable {
    public final AppAdapter owner;

    public WebAppCardDeferredRunnable(AppAdapter appAdapter) {
        this.owner = appAdapter;
    }

    @Override
    public final void run() {
        AppAdapter.removeTrailingPlaceholder(this.owner);
    }
}
