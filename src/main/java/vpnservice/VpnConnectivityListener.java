/*
 * Relays each onScroll call to its VpnServiceProxy, which then resends the blocked-UID set for the
 * current network to the remote service.
 */
package vpnservice;

import ipc.ScrollListener;

public final class VpnConnectivityListener implements ScrollListener {

    public final VpnServiceProxy proxy;

    public VpnConnectivityListener(VpnServiceProxy vpnServiceProxy) {
        this.proxy = vpnServiceProxy;
    }

    @Override // vpncore.ScrollListener
    public final void onScroll() {
        VpnServiceProxy.notifyAppsChanged(this.proxy);
    }
}
