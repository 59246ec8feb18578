/*
 * Connects PlanUtils plan selection to the fragment: the chosen item and its payment key are
 * forwarded unchanged, together with the held fragment, to PremiumFragment.onPlanSelected.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;
import app.seldevo.PlanUtils;

public final class PremiumFragmentSelectionListener implements PlanUtils.PlanSelectListener {
    public final PremiumFragment fragment;


    public PremiumFragmentSelectionListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPlanSelected(PlanUtils.PlanItem item, String paymentKey) {
        PremiumFragment.onPlanSelected(fragment, item, paymentKey);
    }
}
