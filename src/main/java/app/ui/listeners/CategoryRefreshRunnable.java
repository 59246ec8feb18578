package app.ui.listeners;

import com.opera.max.ui.dashboard.VpnDiscountPopupFragment;

/**
 * Calls dismiss on the host fixed at construction each time it runs.
 */
public final class CategoryRefreshRunnable implements Runnable {
    public final VpnDiscountPopupFragment host;

    public CategoryRefreshRunnable(VpnDiscountPopupFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.dismiss();
    }
}
