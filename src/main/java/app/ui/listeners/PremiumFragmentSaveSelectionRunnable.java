/*
 * Runnable wrapper that calls PremiumFragment.saveSelection for the held fragment when run, so the
 * call can be posted or delayed.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentSaveSelectionRunnable implements Runnable {
    public final PremiumFragment fragment;


    public PremiumFragmentSaveSelectionRunnable(PremiumFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void run() {
        PremiumFragment.saveSelection(fragment);
    }
}
