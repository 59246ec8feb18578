/*
 * Passes every VpnStateController state change to SettingsCard's static handleStateChanged, along
 * with the card captured at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.VpnStateController;

public final class SettingsCardCallback implements VpnStateController.StateListener {
   public final SettingsCard card;

   public SettingsCardCallback(SettingsCard card) {
      this.card = card;
   }

   @Override
   public final void onStateChanged() {
      SettingsCard.handleStateChanged(this.card);
   }
}
