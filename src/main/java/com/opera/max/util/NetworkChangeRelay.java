/*
 * Adapts ConnectivityMonitor's listener: each onNetworkChanged passes the stored handler and the
 * new NetworkInfo to the static NetworkStateHandler.handleNetworkChange.
 */
package com.opera.max.util;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class NetworkChangeRelay implements ConnectivityMonitor.NetworkListener {
    public final TurboClient.NetworkState.NetworkStateHandler target;

    public NetworkChangeRelay(final TurboClient.NetworkState.NetworkStateHandler target) {
        this.target = target;
    }

    @Override
    public final void onNetworkChanged(final NetworkInfo networkInfo) {
        TurboClient.NetworkState.NetworkStateHandler.handleNetworkChange(this.target, networkInfo);
    }
}
