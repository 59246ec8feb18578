/*
 * Receives results of FeatureMenuPresenter's count query and triggers updateStats through
 * onTrackerCallback.
 */
package com.opera.max.webview;

public final class RequestStatsCallback implements ModesServiceManager.ResetAction {
    public final FeatureMenuPresenter owner;

    public RequestStatsCallback(FeatureMenuPresenter owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult() {
        FeatureMenuPresenter.onTrackerCallback(this.owner);
    }
}
