/*
 * Runnable that calls the static PremiumFragment.RegistrationHelper.onDelayed with the captured
 * helper each time it runs.
 */
package com.opera.max.ui.dashboard;

public final class PremiumDelayedRunnable implements Runnable {
    public final PremiumFragment.RegistrationHelper helper;

    public PremiumDelayedRunnable(PremiumFragment.RegistrationHelper helper) {
        this.helper = helper;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PremiumFragment.RegistrationHelper.onDelayed(this.helper);
    }
}
