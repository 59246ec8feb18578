/*
 * Keeps a cached copy of the active network's info and tells one listener when it changes. The
 * constructor reads the current info and subscribes to the shared NetworkMonitor. Each onChanged
 * from that monitor refreshes the cache and posts a DelayedNotifier, a looper task that later
 * calls the listener. stop must be called to drop the notifier and leave the shared monitor.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.util.LooperTask;
import com.opera.max.util.NetworkMonitor;

public class NetworkStateMonitor implements NetworkMonitor.NetworkListener {
    public interface ChangeListener {
        public void onChanged(NetworkStateMonitor monitor);
    }

    private NetworkInfo activeNetworkInfo;
    private DelayedNotifier changeTimer;
    private final ConnectivityManager connectivityManager;

    public static boolean isMobileOrWimaxType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
        }
        return false;
    }

    /**
     * True only for a connected mobile or WiMAX network; null or disconnected info gives false.
     */
    private static boolean isActiveAllowed(NetworkInfo active) {
        return active != null && isMobileOrWimaxType(active.getType()) && active.isConnected();
    }

    @Override
    public void onChanged() {
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // The cache is refreshed even when no listener is set, so the getters stay current.
        if (changeTimer != null) {
            changeTimer.post();
        }
    }

    public void stop() {
        setListener(null);
        NetworkMonitor.getInstance().removeListener(this);
    }

    /**
     * Returns -1 when there is no active network or it is not connected.
     */
    public int getActiveType() {
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo.getType();
        }
        return -1;
    }

    public boolean isConnected() {
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isActiveNetworkAllowed() {
        return isActiveAllowed(activeNetworkInfo);
    }

    public void setListener(ChangeListener listener) {
        // Any pending notification for the old listener is cancelled before it is replaced; a null
        // listener leaves no notifier, so later changes only update the cache.
        if (changeTimer != null) {
            changeTimer.cancel();
            changeTimer = null;
        }
        if (listener != null) {
            changeTimer = new DelayedNotifier(listener);
        }
    }

    public NetworkStateMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkMonitor.getInstance().addListener(this);
    }

    private class DelayedNotifier extends LooperTask {
        private final ChangeListener listener;

        public DelayedNotifier(ChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected void runTask() {
            listener.onChanged(NetworkStateMonitor.this);
        }
    }
}
