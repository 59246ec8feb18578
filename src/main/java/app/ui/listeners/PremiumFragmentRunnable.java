/*
 * Runnable that calls PremiumFragment.hideCard for the fragment captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentRunnable implements Runnable {
   public final PremiumFragment fragment;

   public PremiumFragmentRunnable(PremiumFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      PremiumFragment.hideCard(this.fragment);
   }
}
