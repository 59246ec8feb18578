/*
 * Keeps the active network's DNS servers as one comma-joined string and tells listeners when it
 * changes. The first listener added re-reads the servers and subscribes to NetworkMonitor, and
 * each network event re-reads them; only a changed string fires the listeners. Removing the last
 * listener unsubscribes, so the stored string is not kept current while nobody listens. One
 * instance exists per process, built from the application context.
 */
package com.opera.max.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;

import app.ui.StringUtils;

/**
 * Watches the DNS servers of the active network and tells the listeners when they change.
 */
public class DnsSettingsMonitor {

    public interface DnsListener {
        void onDnsChanged();
    }

    private static DnsSettingsMonitor instance;

    private final ConnectivityManager connectivityManager;
    private final TimerRegistry listeners = new TimerRegistry();
    /**
     * A single listener object, so the same reference is later handed to removeListener.
     */
    private final NetworkMonitor.NetworkListener networkListener = this::refresh;
    private String dns;

    public static synchronized DnsSettingsMonitor getInstance(Context context) {
        return instance == null ? instance = new DnsSettingsMonitor(context.getApplicationContext()) : instance;
    }

    private DnsSettingsMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        dns = readDns();
    }

    /** The servers' addresses joined by commas; null without an active network or servers. */
    public synchronized String getDns() {
        return dns;
    }

    public void addListener(DnsListener listener) {
        // Read before adding, so only the listener that turns the list from empty to non-empty
        // starts the watch.
        boolean wasEmpty = listeners.isEmpty();
        listeners.add(new ListenerTask<DnsListener>(listener) {
            @Override
            protected void runTask() {
                getListener().onDnsChanged();
            }
        });
        // Refreshing before subscribing catches changes made while nobody watched; if the servers
        // did change, the listener just added is fired as well.
        if (wasEmpty) {
            refresh();
            NetworkMonitor.getInstance().addListener(networkListener);
        }
    }

    public void removeListener(DnsListener listener) {
        listeners.removeByOwner(listener);
        if (listeners.isEmpty()) {
            NetworkMonitor.getInstance().removeListener(networkListener);
        }
    }

    private void refresh() {
        String current = readDns();
        // Comparing and storing under the lock lets only one of two concurrent refreshes see the
        // change; the listeners are fired after the lock is released.
        synchronized (this) {
            if (StringUtils.equals(current, dns)) {
                return;
            }
            dns = current;
        }
        listeners.fireAll();
    }

    private String readDns() {
        Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
        LinkProperties link = network != null ? connectivityManager.getLinkProperties(network) : null;
        // No network, no link properties or an empty server list all give null.
        if (link == null || link.getDnsServers().isEmpty()) {
            return null;
        }
        StringBuilder servers = new StringBuilder();
        for (InetAddress server : link.getDnsServers()) {
            // A comma goes before every server but the first, so servers A and B give "A,B".
            if (servers.length() > 0) {
                servers.append(',');
            }
            servers.append(server.getHostAddress());
        }
        return servers.toString();
    }
}
