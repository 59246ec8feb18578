/*
 * VPN state changes reach VpnFragment.onVpnStateChanged for the fragment captured at construction;
 * the callback has no arguments to forward.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.VpnFragment;
import com.opera.max.web.VpnStateController;

public final class ConnectivityRefreshListener implements VpnStateController.StateListener {
    public final VpnFragment owner;

    public ConnectivityRefreshListener(VpnFragment instance) {
        owner = instance;
    }

    @Override
    public final void onStateChanged() {
        VpnFragment.onVpnStateChanged(owner);
    }
}
