package listeners;

import android.net.NetworkInfo;

import com.opera.max.ui.lockscreen.LockscreenAdapter;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Passes every change of the active network to the lock screen adapter.
 */
public final class ConnectivityChangeListener implements ConnectivityMonitor.NetworkListener {
    public final LockscreenAdapter adapter;

    public ConnectivityChangeListener(LockscreenAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onNetworkChanged(NetworkInfo info) {
        LockscreenAdapter.dispatchConnectivityChanged(adapter, info);
    }
}
