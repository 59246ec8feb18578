/*
 * Runnable that, when run, calls the static PremiumFragment.runStop for the fragment given to its
 * constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumStopTask implements Runnable {
    public final PremiumFragment fragment;

    public PremiumStopTask(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override
    public final void run() {
        PremiumFragment.runStop(fragment);
    }
}
