/*
 * Adapts AppsUsageCardList.ItemLongPressCallback to one AppsUsageCard: each long press passes the
 * card, delta and view to the static AppsUsageCard.onItemLongPressed and returns its boolean as
 * the callback's answer.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

import com.opera.max.web.WebUsage;

public final class AppsUsageCardLongPressListener implements AppsUsageCardList.ItemLongPressCallback {
    public final AppsUsageCard card;

    public AppsUsageCardLongPressListener(AppsUsageCard card) {
        this.card = card;
    }

    @Override // com.opera.max.ui.dashboard.AppsUsageCardList.ItemLongPressCallback
    public final boolean onLongPress(WebUsage.TrafficDelta delta, View view) {
        return AppsUsageCard.onItemLongPressed(this.card, delta, view);
    }
}
