/*
 * Runnable that calls PremiumFragment.closePremium for the fragment captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentCloseRunnable implements Runnable {
   public final PremiumFragment fragment;

   public PremiumFragmentCloseRunnable(PremiumFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      PremiumFragment.closePremium(this.fragment);
   }
}
