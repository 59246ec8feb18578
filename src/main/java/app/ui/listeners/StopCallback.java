package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment;
import com.opera.max.web.TrafficPolicy;

/**
 * When no SIM card is reported, forwards to CardsFragment.handleUpdate for the held
 * fragment.
 */
public final class StopCallback implements TrafficPolicy.NoSimCardCallback {
   public final CardsFragment fragment;

   public StopCallback(CardsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onNoSimCardReady() {
      CardsFragment.handleUpdate(this.fragment);
   }
}
