/*
 * Forwards connectivity changes to its VpnServiceProxy. The proxy ignores the NetworkInfo itself,
 * rereads the active network type, and resends the blocked apps only when that type has changed.
 */
package vpnservice;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class VpnNetworkListener implements ConnectivityMonitor.NetworkListener {

    public final VpnServiceProxy proxy;

    public VpnNetworkListener(VpnServiceProxy vpnServiceProxy) {
        this.proxy = vpnServiceProxy;
    }

    @Override // com.opera.max.web.ConnectivityMonitor.NetworkListener
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        VpnServiceProxy.notifyNetworkChanged(this.proxy, networkInfo);
    }
}
