/*
 * Adapts AppsUsageCardList.SelectionCallback to the captured AppsUsageCard, forwarding each
 * selected WebUsage.TrafficDelta with the card to the static AppsUsageCard.onItemSelected.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.web.WebUsage;

public final class AppsUsageCardSelectListener implements AppsUsageCardList.SelectionCallback {
    public final AppsUsageCard card;

    public AppsUsageCardSelectListener(AppsUsageCard card) {
        this.card = card;
    }

    @Override // com.opera.max.ui.dashboard.AppsUsageCardList.SelectionCallback
    public final void onSelected(WebUsage.TrafficDelta delta) {
        AppsUsageCard.onItemSelected(this.card, delta);
    }
}
