/*
 * Reacts to every PlanManager plan change the same way, without checking what changed. The card
 * reference is final and set once in the constructor.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.PlanManager;

/**
 * Forwards plan changes to WifiConnectedDevicesSummaryCard.notifyRefresh for the captured card.
 */
public final class WifiSummaryListener implements PlanManager.PlanListener {
   public final WifiConnectedDevicesSummaryCard card;

   public WifiSummaryListener(WifiConnectedDevicesSummaryCard card) {
      this.card = card;
   }

   @Override
   public final void onPlanChanged() {
      WifiConnectedDevicesSummaryCard.notifyRefresh(this.card);
   }
}
