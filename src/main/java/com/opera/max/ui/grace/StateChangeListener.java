/*
 * On each VPN state change from VpnStateController, calls VpnToggleHandler.refreshState so the
 * held handler resyncs its toggle.
 */
package com.opera.max.ui.grace;

import com.opera.max.web.VpnStateController;

public final class StateChangeListener implements VpnStateController.StateListener {

   public final VpnToggleHandler handler;

   public StateChangeListener(VpnToggleHandler handler) {
      this.handler = handler;
   }

   @Override
   public final void onStateChanged() {
      VpnToggleHandler.refreshState(handler);
   }
}
