package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * IPv6 on the current network, which the app's VPN (an IPv4 tunnel) does not carry, and the user's
 * choice to keep it on all the same. Listeners hear whether the issue applies to the VPN: it does
 * while the VPN is on and the user has not chosen to keep IPv6 on.
 */
public class IPv6Manager implements VpnStateManager.VpnStatusListener {
    public interface Listener {
        void onVpnStateChanged(boolean isActive);
    }

    private static IPv6Manager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final List<Listener> listeners = new ArrayList<>();

    private IPv6Manager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.opera.max.ipv6", Context.MODE_PRIVATE);
        VpnStateManager.getInstance(context).addStatusListener(this);
    }

    public static synchronized IPv6Manager getInstance(Context context) {
        if (instance == null) instance = new IPv6Manager(context.getApplicationContext());
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The current network gives the device a routable IPv6 address. */
    public boolean isIPv6Enabled() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager != null ? manager.getActiveNetwork() : null;
        LinkProperties properties = network != null ? manager.getLinkProperties(network) : null;
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (address instanceof Inet6Address && !address.isLinkLocalAddress() && !address.isLoopbackAddress())
                    return true;
            }
        }
        return false;
    }

    boolean isKeepIPv6On() {
        return prefs.getBoolean("keep_ipv6_on", false);
    }

    public void setKeepIPv6On(boolean keep) {
        prefs.edit().putBoolean("keep_ipv6_on", keep).apply();
        notifyListeners();
    }

    @Override
    public void onStatusChanged() {
        notifyListeners();
    }

    private void notifyListeners() {
        boolean active = VpnStateManager.isVpnActive() && !isKeepIPv6On();
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) listener.onVpnStateChanged(active);
    }
}
