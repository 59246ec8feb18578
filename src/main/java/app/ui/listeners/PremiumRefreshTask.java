/*
 * Runnable that, when run, calls the static PremiumFragment.runRefresh for the fragment given to
 * its constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumRefreshTask implements Runnable {
    public final PremiumFragment fragment;

    public PremiumRefreshTask(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override
    public final void run() {
        PremiumFragment.runRefresh(fragment);
    }
}
