/*
 * Runnable wrapper that calls PremiumFragment.showPendingOffer for the held fragment when run, so
 * the call can be posted or delayed.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentPendingOfferRunnable implements Runnable {
    public final PremiumFragment fragment;


    public PremiumFragmentPendingOfferRunnable(PremiumFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        PremiumFragment.showPendingOffer(fragment);
    }
}
