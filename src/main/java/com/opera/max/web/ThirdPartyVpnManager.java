/*
 * Keeps a cached flag for whether another app's VPN is up, and tells listeners when it flips. The
 * flag is read once at construction. It is read again each time the system reports a VPN network
 * gained or lost. refresh compares the new value under the lock and calls the listeners outside
 * it, on a copy. A VPN network counts only while VpnStateManager says the app's own VPN is not
 * running.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether another app's VPN is up: a VPN network exists while the app's own VPN does not run.
 * Listeners hear when that changes.
 */
public class ThirdPartyVpnManager {
    private static ThirdPartyVpnManager instance;

    public interface Listener {
        void onChanged();
    }

    public interface ThirdPartyVpnListener extends Listener {
    }

    private final ConnectivityManager connectivity;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean active;

    private ThirdPartyVpnManager(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        active = readActive();
        // A NetworkRequest carries NOT_VPN by default, so without removing it no VPN network would
        // match this request.
        NetworkRequest vpnRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        connectivity.registerNetworkCallback(vpnRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // refresh re-reads all networks rather than the one given, so losing one VPN while
                // another stays up leaves the flag true.
                refresh();
            }

            @Override
            public void onLost(Network network) {
                refresh();
            }
        });
    }

    public static synchronized ThirdPartyVpnManager getInstance() {
        if (instance == null) instance = new ThirdPartyVpnManager(BoostApplication.getAppContext());
        return instance;
    }

    private boolean readActive() {
        // A null ConnectivityManager, or the app's own VPN running, gives false without looking at
        // any network.
        if (connectivity == null || VpnStateManager.getInstance(BoostApplication.getAppContext()).isRunning()) return false;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
        }
        return false;
    }

    private void refresh() {
        List<Listener> copy;
        synchronized (this) {
            boolean now = readActive();
            // An unchanged state returns early, so listeners hear only real flips, not every
            // callback.
            if (now == active) return;
            active = now;
            copy = new ArrayList<>(listeners);
        }
        // The copy lets a listener add or remove listeners while it is called.
        for (Listener listener : copy) listener.onChanged();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
