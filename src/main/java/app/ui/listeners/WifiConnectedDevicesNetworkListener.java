package app.ui.listeners;

import android.net.NetworkInfo;

import com.opera.max.ui.dashboard.WifiConnectedDevicesActivity;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Passes each network change, with its NetworkInfo as received, to the activity's static
 * notifyNetworkChanged handler.
 */
public final class WifiConnectedDevicesNetworkListener implements ConnectivityMonitor.NetworkListener {
    public final WifiConnectedDevicesActivity activity;

    public WifiConnectedDevicesNetworkListener(WifiConnectedDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        WifiConnectedDevicesActivity.notifyNetworkChanged(activity, networkInfo);
    }
}
