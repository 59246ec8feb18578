package com.opera.max.samsungaccount;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

/**
 * Passes connectivity changes to SamsungAccountClient, which retries a check deferred while
 * offline.
 */
public final class NetworkChangeListener implements ConnectivityMonitor.NetworkListener {
    public final SamsungAccountClient client;

    public NetworkChangeListener(SamsungAccountClient client) {
        this.client = client;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        SamsungAccountClient.handleNetworkChange(client, networkInfo);
    }
}
