/*
 * Listens for VpnManager plan changes and, each time one arrives, calls
 * VpnDiscountPopupFragment.refreshOnPurchase for the fragment held since construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.VpnDiscountPopupFragment;

import app.seldevo.VpnManager;

public final class CategoryCompleteListener implements VpnManager.PlanListener {
    public final VpnDiscountPopupFragment host;

    public CategoryCompleteListener(VpnDiscountPopupFragment host) {
        this.host = host;
    }

    @Override
    public void onPlanChanged() {
        VpnDiscountPopupFragment.refreshOnPurchase(host);
    }
}
