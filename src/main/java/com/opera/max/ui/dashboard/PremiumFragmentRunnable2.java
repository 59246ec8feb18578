/*
 * Runnable that, when run, passes the captured PremiumFragment to the static
 * PremiumFragment.PlanRowView.updateFragment.
 */
package com.opera.max.ui.dashboard;

public final class PremiumFragmentRunnable2 implements Runnable {
    public final PremiumFragment fragment;

    public PremiumFragmentRunnable2(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PremiumFragment.PlanRowView.updateFragment(this.fragment);
    }
}
