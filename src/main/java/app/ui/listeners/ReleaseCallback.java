package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment;
import com.opera.max.web.PlanManager;

/**
 * Forwards each plan change to CardsFragment.handleChange for the fragment captured at
 * construction.
 */
public final class ReleaseCallback implements PlanManager.PlanListener {
   public final CardsFragment fragment;

   public ReleaseCallback(CardsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onPlanChanged() {
      CardsFragment.handleChange(this.fragment);
   }
}
