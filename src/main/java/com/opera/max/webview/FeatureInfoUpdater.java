/*
 * Routes a stats-handle refresh callback to FeatureInfoActivity.onStatsUpdated for the activity it
 * was built with.
 */
package com.opera.max.webview;

public final class FeatureInfoUpdater implements ModesServiceManager.RefreshAction {
    public final FeatureInfoActivity activity;

    public FeatureInfoUpdater(final FeatureInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void refresh() {
        FeatureInfoActivity.onStatsUpdated(this.activity);
    }
}
