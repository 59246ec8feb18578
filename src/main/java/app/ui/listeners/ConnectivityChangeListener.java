/*
 * Passes each NetworkInfo from ConnectivityMonitor unchanged, together with the WifiFragment fixed
 * at construction, to WifiFragment.onNetworkChanged; any null handling is left to that method.
 */
package app.ui.listeners;

import android.net.NetworkInfo;

import com.opera.max.ui.dashboard.WifiFragment;
import com.opera.max.web.ConnectivityMonitor;

public final class ConnectivityChangeListener implements ConnectivityMonitor.NetworkListener {
    public final WifiFragment owner;

    public ConnectivityChangeListener(WifiFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        WifiFragment.onNetworkChanged(owner, info);
    }
}
