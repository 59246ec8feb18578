/*
 * Keeps a ToggleButton in step with the VPN state and turns the VPN on or off when the button is
 * tapped. Subclasses supply availability, the blocked reaction and the change itself. The
 * constructor registers this as the button's listener. SHOW subscribes to VpnStateController and
 * HIDE unsubscribes, and each state change resyncs through StateChangeListener. An enable asked
 * for while a disconnect reason exists is remembered and applied once the reason clears.
 */
package com.opera.max.ui.grace;

import android.content.Context;

import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.web.VpnMonitor;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManagerUtils;

abstract class VpnToggleHandler implements ToggleButton.ToggleCheckListener, VisibilityListener {

   protected Context context;
   private final ToggleButton toggle;
   private final VpnStateManagerUtils.PreparationCallback vpnCallback;
   private final VpnStateController vpnSettings;
   private final VpnMonitor vpnStatus;
   private final VpnStateController.StateListener stateListener = new StateChangeListener(this);
   /**
    * Set when enabling was deferred behind the disconnect-reason dialog; cleared when applied or
    * on the next SHOW.
    */
   private boolean pendingEnable;

   public VpnToggleHandler(ToggleButton toggle, VpnStateManagerUtils.PreparationCallback vpnCallback) {
      context = toggle.getContext();
      this.toggle = toggle;
      this.vpnCallback = vpnCallback;
      vpnSettings = VpnStateController.getInstance(context);
      vpnStatus = VpnMonitor.getInstance(context);
      toggle.setToggleListener(this);
   }

   public static void refreshState(VpnToggleHandler handler) {
      handler.syncState();
   }

   /**
    * The flag is cleared before applyChange runs, so a state change during the change cannot apply
    * it twice.
    */
   private void applyPendingEnable() {
      if (pendingEnable && !vpnSettings.hasDisconnectReason()) {
         pendingEnable = false;
         applyChange(true);
      }
   }

   private void syncState() {
      applyPendingEnable();
      updateCheckedState();
   }

   /**
    * A button that reports checked is switched off. Otherwise a disabled VPN calls onBlocked and
    * refuses the tap. A disconnect reason saves the request, shows the pending dialog and refuses.
    * In the remaining case the VPN is switched on. The result is applyChange's answer or false.
    */
   @Override
   public boolean onToggle(final ToggleButton button) {
      if (button.isChecked()) return applyChange(false);
      if (vpnStatus.isDisabled()) {
         onBlocked();
         return false;
      }
      if (vpnSettings.hasDisconnectReason()) {
         pendingEnable = true;
         vpnSettings.showPendingDialog(context, vpnCallback, null);
         return false;
      }
      return applyChange(true);
   }

   /**
    * SHOW applies a deferred enable only if the reason has cleared, then drops any request still
    * pending, so an old request cannot fire during a later showing. HIDE falls through to default
    * after unsubscribing.
    */
   @Override
   public void onAction(VisibilityListener.Action action) {
      switch (action) {
         case SHOW:
            vpnSettings.addListener(stateListener);
            applyPendingEnable();
            pendingEnable = false;
            updateCheckedState();
            return;
         case HIDE:
            vpnSettings.removeListener(stateListener);
         default:
      }
   }

   protected abstract boolean isAvailable();

   protected abstract void onBlocked();

   /**
    * Checked only when there is no disconnect reason and the subclass reports the feature as
    * available.
    */
   protected boolean computeChecked() {
      return !vpnSettings.hasDisconnectReason() && isAvailable();
   }

   protected abstract boolean applyChange(boolean checked);

   /**
    * Writes to the button only when its state differs from the computed value.
    */
   protected void updateCheckedState() {
      boolean checked = computeChecked();
      if (toggle.isChecked() != checked) toggle.setCheckedDirect(checked);
   }
}
