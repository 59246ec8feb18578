/*
 * Forwards each refresh result to DelayedHandler.onPageStatsResult for the handler it was built
 * with.
 */
package com.opera.max.webview;

public final class PageStatsCallback implements ModesServiceManager.RefreshAction {
    public final DelayedHandler owner;

    public PageStatsCallback(DelayedHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult() {
        DelayedHandler.onPageStatsResult(this.owner);
    }
}
