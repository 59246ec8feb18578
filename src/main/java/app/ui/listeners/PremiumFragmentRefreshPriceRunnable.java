/*
 * Runnable wrapper that calls PremiumFragment.refreshPrice for the held fragment when run, so the
 * call can be posted or delayed.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentRefreshPriceRunnable implements Runnable {
    public final PremiumFragment fragment;


    public PremiumFragmentRefreshPriceRunnable(PremiumFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        PremiumFragment.refreshPrice(fragment);
    }
}
