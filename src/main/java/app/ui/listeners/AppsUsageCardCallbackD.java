/*
 * Scroll listener that forwards each onScroll callback to AppsUsageCard.handleScroll, passing the
 * card given at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppsUsageCard;

public final class AppsUsageCardCallbackD implements views.ScrollListener {
    public final AppsUsageCard runUsageCardSync;

    public AppsUsageCardCallbackD(AppsUsageCard runUsageCardSync) {
        this.runUsageCardSync = runUsageCardSync;
    }

    @Override
    public final void onScroll() {
        AppsUsageCard.handleScroll(runUsageCardSync);
    }
}
