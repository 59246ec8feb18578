/*
 * Receives connectivity changes for one AppListAdapter and passes the new NetworkInfo to its
 * updateNetworkType, which keeps the network type that isVpnRunning and isActive read; onResume
 * registers it and onPause removes it.
 */
package app.apps;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class NetworkChangeListener implements ConnectivityMonitor.NetworkListener {
    public final BlockedAppsFragment.AppListAdapter owner;

    public NetworkChangeListener(BlockedAppsFragment.AppListAdapter appListAdapter) {
        this.owner = appListAdapter;
    }

    @Override // com.opera.max.web.ConnectivityMonitor.NetworkListener
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        BlockedAppsFragment.AppListAdapter.updateNetworkTypeStatic(this.owner, networkInfo);
    }
}
