/*
 * Acts as a PromoStateStore callback. Each run calls
 * VpnDiscountPopupFragment.refreshOnSettingsChange for the fragment given at construction, and
 * that fragment stays reachable while the callback is registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.dashboard.VpnDiscountPopupFragment;

public final class CategoryPermissionListener implements PromoStateStore.Callback {
    public final VpnDiscountPopupFragment host;

    public CategoryPermissionListener(VpnDiscountPopupFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        VpnDiscountPopupFragment.refreshOnSettingsChange(host);
    }
}
