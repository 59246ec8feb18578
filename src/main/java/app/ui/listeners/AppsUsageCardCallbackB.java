/*
 * Forwards each screen state change reported through ScreenStateMonitor to
 * AppsUsageCard.onScreenStateChanged. It passes the card captured at construction and keeps no
 * other state.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppsUsageCard;

public final class AppsUsageCardCallbackB implements com.opera.max.web.ScreenStateMonitor.ScreenStateListener {
    public final AppsUsageCard runUsageCardRefresh;

    public AppsUsageCardCallbackB(AppsUsageCard runUsageCardRefresh) {
        this.runUsageCardRefresh = runUsageCardRefresh;
    }

    @Override
    public final void onScreenStateChanged() {
        AppsUsageCard.onScreenStateChanged(runUsageCardRefresh);
    }
}
