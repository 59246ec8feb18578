/*
 * VPN state listener that forwards each state change to SavingsTimelineFragment.refreshSummary for
 * the fragment captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsTimelineFragment;
import com.opera.max.web.VpnStateController;

public final class SyncCallback implements VpnStateController.StateListener {
   public final SavingsTimelineFragment fragment;

   public SyncCallback(SavingsTimelineFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onStateChanged() {
      SavingsTimelineFragment.refreshSummary(this.fragment);
   }
}
