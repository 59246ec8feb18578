/*
 * Caches the device's active NetworkInfo in a process-wide singleton and fans out every change.
 * updateState is the refresh path, reached from NetworkMonitor on API 24 and up, from the
 * CONNECTIVITY_CHANGE receiver and from refresh. It stores the new info, posts every registered
 * listener, then calls the DNS, VPN connection, web usage, data restriction and whitelist
 * components directly. Listeners are wrapped in LooperTask dispatchers that read the cached info
 * when their task runs. Static helpers classify a NetworkInfo as mobile or Wi-Fi.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.LooperTask;
import com.opera.max.util.NetworkMonitor;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.vpn.SystemDnsMonitor;

import app.ui.StringUtils;
import base.BaseReceiver;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityMonitor {
    private static ConnectivityMonitor instance;
    private final Context appContext;
    private final ConnectivityManager connectivityManager;
    private final ListenerList listeners = new ListenerList();
    /**
     * Written only by updateState and read without locks by the getters and dispatchers.
     */
    private volatile NetworkInfo activeNetworkInfo;
    /**
     * Same refresh path as the broadcast, registered only on API 24 and up.
     */
    private final NetworkMonitor.NetworkListener networkCallback = this::updateState;

    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo newActiveNetworkInfo);
    }

    public static class ChangeReceiver extends BaseReceiver {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Refreshes only a monitor that already exists; a broadcast never creates one.
            if (StringUtils.equals(intent.getAction(), "android.net.conn.CONNECTIVITY_CHANGE")) {
                if (ConnectivityMonitor.hasInstance()) {
                    ConnectivityMonitor.getInstance(context).updateState();
                }
            }
        }
    }

    /**
     * Wraps one listener; each post queues runTask, and remove cancels a queued one.
     */
    private class ListenerDispatcher extends LooperTask {
        private final NetworkListener listener;

        public ListenerDispatcher(Looper looper, NetworkListener listener) {
            super(looper);
            this.listener = listener;
        }

        public ListenerDispatcher(NetworkListener listener) {
            this.listener = listener;
        }

        @Override
        protected void runTask() {
            // Reads the cache when the task runs, so a listener sees the latest value rather than
            // the one current at post time.
            this.listener.onNetworkChanged(ConnectivityMonitor.this.getActiveNetworkInfo());
        }
    }

    private class ListenerList {
        private final List<ListenerDispatcher> listeners;

        private ListenerList() {
            this.listeners = new ArrayList<>();
        }

        public synchronized void add(NetworkListener listener) {
            this.listeners.add(new ListenerDispatcher(listener));
        }

        public synchronized void addWithLooper(NetworkListener listener, Looper looper) {
            this.listeners.add(new ListenerDispatcher(looper, listener));
        }

        public synchronized void notifyListeners() {
            for (ListenerDispatcher dispatcher : this.listeners) {
                dispatcher.post();
            }
        }

        /**
         * Matches by identity, then cancels and removes only the first dispatcher for that
         * listener; a listener added twice needs two removals.
         */
        public synchronized boolean remove(NetworkListener listener) {
            for (int i = 0; i < this.listeners.size(); i++) {
                ListenerDispatcher dispatcher = (ListenerDispatcher) this.listeners.get(i);
                if (dispatcher.listener == listener) {
                    dispatcher.cancel();
                    this.listeners.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    public static void refresh(ConnectivityMonitor connectivityMonitor) {
        connectivityMonitor.updateState();
    }

    private static synchronized boolean hasInstance() {
        boolean z;
        synchronized (ConnectivityMonitor.class) {
            z = instance != null;
        }
        return z;
    }

    private ConnectivityMonitor(Context context) {
        this.appContext = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.appContext.getSystemService("connectivity");
        this.connectivityManager.getActiveNetworkInfo();
        // The active network stays unknown until the first update
        this.activeNetworkInfo = null;
        registerCallback();
    }

    /**
     * The cache is set first, so listeners and the components called below all read the new value;
     * listeners are only posted here, and the rest run on the calling thread.
     */
    private void updateState() {
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        this.listeners.notifyListeners();
        SystemDnsMonitor.getInstance().onConnectivityChanged();
        VpnStateManager.getInstance(this.appContext).getConnectionTracker().onConnectivityChanged(this.activeNetworkInfo);
        WebUsageManager.getInstance(this.appContext).getNetworkState().updateNetwork(this.activeNetworkInfo);
        DataRestrictionMonitor.getInstance(this.appContext).onNetworkChanged(this.activeNetworkInfo);
        WebWhitelistManager.refreshState(WebWhitelistManager.getOrCreate(this.appContext));
    }

    private void registerCallback() {
        if (Build.VERSION.SDK_INT >= 24) {
            NetworkMonitor.getInstance().addListener(this.networkCallback);
        }
    }

    /**
     * Returns -1 when there is no connected network, for a null info or a disconnected one alike.
     */
    public static int getNetworkType(NetworkInfo networkInfo) {
        return (networkInfo == null || !networkInfo.isConnected()) ? -1 : networkInfo.getType();
    }

    public static synchronized ConnectivityMonitor getInstance(Context context) {
        ConnectivityMonitor connectivityMonitor;
        synchronized (ConnectivityMonitor.class) {
            if (instance == null) {
                instance = new ConnectivityMonitor(context);
            }
            connectivityMonitor = instance;
        }
        return connectivityMonitor;
    }

    public static boolean isMobileNetwork(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected() && NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType());
    }

    /**
     * Any connected type that is not mobile or WiMAX counts as Wi-Fi.
     */
    public static boolean isWifiNetwork(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected() && !NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType());
    }

    public void addListener(NetworkListener listener) {
        this.listeners.add(listener);
    }

    public void addListenerOn(NetworkListener listener, Looper looper) {
        this.listeners.addWithLooper(listener, looper);
    }

    public int getActiveNetworkType() {
        return getNetworkType(this.activeNetworkInfo);
    }

    /**
     * No connection per UiUtils gives Wifi; a null cached info, as before the first update, gives
     * Mobile.
     */
    public DataMode getTimelineType() {
        if (!UiUtils.isNetworkConnected(this.appContext)) {
            return DataMode.Wifi;
        }
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo == null || NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType())) {
            return DataMode.Mobile;
        }
        return DataMode.Wifi;
    }

    public NetworkInfo getActiveNetworkInfo() {
        return this.activeNetworkInfo;
    }

    /**
     * Queries ConnectivityManager directly, bypassing the cache.
     */
    public NetworkInfo getNetworkInfoForType(int type) {
        return this.connectivityManager.getNetworkInfo(type);
    }

    public boolean isConnected() {
        return this.activeNetworkInfo != null && this.activeNetworkInfo.isConnected();
    }

    /**
     * Both is true on any connection, while Mobile and Wifi need a matching type; e.g. a connected
     * Wi-Fi network asked for with Mobile gives false.
     */
    public boolean isConnectedFor(DataMode type) {
        boolean z = false;
        boolean z2 = true;
        int networkType = getActiveNetworkType();
        if (networkType == -1) {
            return false;
        }
        if (type == DataMode.Both) {
            return true;
        }
        if (type == DataMode.Mobile && NetworkStateMonitor.isMobileOrWimaxType(networkType)) {
            z = true;
        }
        if (type != DataMode.Wifi || NetworkStateMonitor.isMobileOrWimaxType(networkType)) {
            z2 = z;
        }
        return z2;
    }

    public boolean isMobileConnected() {
        return isMobileNetwork(this.activeNetworkInfo);
    }

    public boolean isWifiConnected() {
        return isWifiNetwork(this.activeNetworkInfo);
    }

    public void removeListener(NetworkListener listener) {
        this.listeners.remove(listener);
    }
}
