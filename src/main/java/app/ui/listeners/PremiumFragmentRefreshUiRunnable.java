/*
 * Runnable wrapper that calls PremiumFragment.refreshPlanUi for the held fragment when run, so the
 * call can be posted or delayed.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentRefreshUiRunnable implements Runnable {
    public final PremiumFragment fragment;


    public PremiumFragmentRefreshUiRunnable(PremiumFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        PremiumFragment.refreshPlanUi(fragment);
    }
}
