/*
 * Forwards clicks to PremiumFragment.handleActionClick with the stored fragment and the view; it
 * differs from PremiumClickListener only in the method called.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumActionClickListener implements View.OnClickListener {
    public final PremiumFragment fragment;

    public PremiumActionClickListener(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override
    public final void onClick(View view) {
        PremiumFragment.handleActionClick(fragment, view);
    }
}
