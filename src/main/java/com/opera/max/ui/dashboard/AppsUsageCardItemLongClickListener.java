/*
 * Long-click listener holding an AppsUsageCardItemActions and one WebUsage.TrafficDelta; each long
 * click forwards both and the view to the static onItemLongClick, returning its result unchanged.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

import com.opera.max.web.WebUsage;

public final class AppsUsageCardItemLongClickListener implements View.OnLongClickListener {
    public final AppsUsageCardList.AppsUsageCardItemActions itemActions;
    public final WebUsage.TrafficDelta trafficDelta;

    public AppsUsageCardItemLongClickListener(AppsUsageCardList.AppsUsageCardItemActions itemActions, WebUsage.TrafficDelta trafficDelta) {
        this.itemActions = itemActions;
        this.trafficDelta = trafficDelta;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Under the Android contract a true result consumes the long click, so onItemLongClick
        // decides whether the ordinary click still follows.
        return AppsUsageCardList.AppsUsageCardItemActions.onItemLongClick(this.itemActions, this.trafficDelta, view);
    }
}
