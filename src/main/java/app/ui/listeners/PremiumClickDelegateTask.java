/*
 * Runnable pairing a PremiumFragment with a View.OnClickListener, both fixed at creation; running
 * it calls the static PremiumFragment.runClickDelegate with the pair.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumClickDelegateTask implements Runnable {
    public final PremiumFragment fragment;

    public final View.OnClickListener listener;

    public PremiumClickDelegateTask(PremiumFragment fragment, View.OnClickListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public final void run() {
        PremiumFragment.runClickDelegate(fragment, listener);
    }
}
