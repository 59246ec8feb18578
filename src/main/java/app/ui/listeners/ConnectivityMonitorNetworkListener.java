/*
 * Holds only the fragment reference. The NetworkInfo is passed through unchanged, so the fragment
 * handler receives exactly what ConnectivityMonitor delivers.
 */
package app.ui.listeners;

import android.net.NetworkInfo;

import com.opera.max.ui.dashboard.CardsFragment2;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Passes each network change, with its NetworkInfo, to CardsFragment2.onNetworkChanged for the
 * owner.
 */
public final class ConnectivityMonitorNetworkListener implements ConnectivityMonitor.NetworkListener {
    /**
     * Fixed at construction, so every network change is routed to this one fragment.
     */
    public final CardsFragment2 owner;


    public ConnectivityMonitorNetworkListener(CardsFragment2 instance) {
        owner = instance;
    }
    
    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        CardsFragment2.onNetworkChanged(owner, networkInfo);
    }
}
