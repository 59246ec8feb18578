/*
 * Click listener pairing an AppsUsageCardItemActions with one WebUsage.TrafficDelta captured at
 * construction; each click forwards both, with the clicked view, to the static
 * AppsUsageCardItemActions.onItemClick.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

import com.opera.max.web.WebUsage;

public final class AppsUsageCardItemClickListener implements View.OnClickListener {
    public final AppsUsageCardList.AppsUsageCardItemActions itemActions;
    public final WebUsage.TrafficDelta trafficDelta;

    public AppsUsageCardItemClickListener(AppsUsageCardList.AppsUsageCardItemActions itemActions, WebUsage.TrafficDelta trafficDelta) {
        this.itemActions = itemActions;
        this.trafficDelta = trafficDelta;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The delta is fixed per instance, so each item needs its own listener.
        AppsUsageCardList.AppsUsageCardItemActions.onItemClick(this.itemActions, this.trafficDelta, view);
    }
}
