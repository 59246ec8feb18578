/*
 * Each run calls PremiumActivity.refreshPremium for the activity fixed at construction, so that
 * refresh can be handed around as a Runnable.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumActivity;

public final class PremiumActivityRunnable implements Runnable {
    public final PremiumActivity premiumActivity;

    public PremiumActivityRunnable(PremiumActivity premiumActivity) {
        this.premiumActivity = premiumActivity;
    }

    @Override
    public void run() {
        PremiumActivity.refreshPremium(premiumActivity);
    }
}
