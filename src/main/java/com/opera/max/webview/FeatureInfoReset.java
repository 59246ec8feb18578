/*
 * Routes a count-handle reset callback to FeatureInfoActivity.onCountUpdated for the held
 * activity.
 */
package com.opera.max.webview;

public final class FeatureInfoReset implements ModesServiceManager.ResetAction {
    public final FeatureInfoActivity activity;

    public FeatureInfoReset(final FeatureInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void reset() {
        FeatureInfoActivity.onCountUpdated(this.activity);
    }
}
