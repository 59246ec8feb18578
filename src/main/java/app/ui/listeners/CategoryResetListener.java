/*
 * On each PaymentsManager plan change, calls VpnDiscountPopupFragment.refreshOnOfferChange for the
 * fragment held since construction, keeping it reachable while registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.VpnDiscountPopupFragment;

import app.seldevo.PaymentsManager;

public final class CategoryResetListener implements PaymentsManager.PlanListener {
    public final VpnDiscountPopupFragment host;

    public CategoryResetListener(VpnDiscountPopupFragment host) {
        this.host = host;
    }

    @Override
    public void onChanged() {
        VpnDiscountPopupFragment.refreshOnOfferChange(host);
    }
}
