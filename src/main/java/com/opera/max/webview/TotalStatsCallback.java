/*
 * Receives results of FeatureMenuPresenter's stats query and triggers updateStats through
 * onRequestCallback.
 */
package com.opera.max.webview;

public final class TotalStatsCallback implements ModesServiceManager.RefreshAction {
    public final FeatureMenuPresenter owner;

    public TotalStatsCallback(FeatureMenuPresenter owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult() {
        FeatureMenuPresenter.onRequestCallback(this.owner);
    }
}
