package vpnservice;

import vpncore.ScrollListener;

public final class VpnConnectivityListener implements ScrollListener {

    public final VpnServiceProxy proxy;

    /**
     * Each app change makes the proxy resend the current network app list.
     */
    public VpnConnectivityListener(VpnServiceProxy vpnServiceProxy) {
        this.proxy = vpnServiceProxy;
    }

    @Override // vpncore.ScrollListener
    public final void onConnectivityChanged() {
        VpnServiceProxy.notifyAppsChanged(this.proxy);
    }
}
