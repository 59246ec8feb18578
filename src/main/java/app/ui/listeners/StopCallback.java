package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment;
import com.opera.max.web.SimMonitor;

/**
 * When no SIM card is reported, forwards to CardsFragment.onWebPolicyChanged for the held
 * fragment.
 */
public final class StopCallback implements SimMonitor.NoSimCardCallback {
   public final CardsFragment fragment;

   public StopCallback(CardsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onNoSimCard() {
      CardsFragment.onWebPolicyChanged(this.fragment);
   }
}
