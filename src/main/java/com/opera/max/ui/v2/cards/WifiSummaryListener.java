package com.opera.max.ui.v2.cards;

import com.opera.max.web.WifiMonitor;

/**
 * Forwards WiFi monitor changes to WifiConnectedDevicesSummaryCard.notifyRefresh for the captured
 * card.
 */
public final class WifiSummaryListener implements WifiMonitor.Listener {
   public final WifiConnectedDevicesSummaryCard card;

   public WifiSummaryListener(WifiConnectedDevicesSummaryCard card) {
      this.card = card;
   }

   @Override
   public final void onChanged() {
      WifiConnectedDevicesSummaryCard.notifyRefresh(this.card);
   }
}
