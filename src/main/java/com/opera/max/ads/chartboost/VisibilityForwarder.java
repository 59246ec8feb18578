/*
 * Forwards a VisibilityAwareLayout's change notification to its ViewabilityTimer, which then
 * rereads the layout's visibility and updates its timer.
 */
package com.opera.max.ads.chartboost;

public final class VisibilityForwarder implements ChartboostAd.VisibilityAwareLayout.VisibilityListener {
    public final ChartboostAd.ViewabilityTimer tracker;

    public VisibilityForwarder(ChartboostAd.ViewabilityTimer tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onVisibilityChanged() {
        ChartboostAd.ViewabilityTimer.forceUpdate(this.tracker);
    }
}
