/*
 * Forwards each reset result to DelayedHandler.onPageStatsRefresh for the handler it was built
 * with.
 */
package com.opera.max.webview;

public final class PageStatsRefreshCallback implements ModesServiceManager.ResetAction {
    public final DelayedHandler owner;

    public PageStatsRefreshCallback(DelayedHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult() {
        DelayedHandler.onPageStatsRefresh(this.owner);
    }
}
