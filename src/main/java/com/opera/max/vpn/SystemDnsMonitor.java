package com.opera.max.vpn;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.MainThread;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the system's Private DNS: the setting (off, automatic or a provider's host name) and
 * what the active network's link reports. Listeners hear of every change on the main thread.
 * Refreshed by the connectivity monitor's network changes and by changes of the setting.
 */
public class SystemDnsMonitor {
    /** Private DNS exists from Android 9 on. */
    public static final boolean SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    private static final String PRIVATE_DNS_MODE = "private_dns_mode";
    private static final String MODE_OFF = "off";

    public interface DnsChangeListener {
        void onDnsChanged();
    }

    /**
     * The DNS servers and search domains of a link; empty when there is no active network.
     */
    public static class LinkDns {
        public final List<InetAddress> servers;
        public final Set<String> domains;

        public LinkDns() {
            this(Collections.emptyList(), Collections.emptySet());
        }

        LinkDns(List<InetAddress> servers, Set<String> domains) {
            this.servers = servers;
            this.domains = domains;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LinkDns && servers.equals(((LinkDns) o).servers)
                    && domains.equals(((LinkDns) o).domains);
        }

        @Override
        public int hashCode() {
            return servers.hashCode() * 31 + domains.hashCode();
        }
    }

    private static SystemDnsMonitor instance;

    private final Context context;
    private final List<DnsChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean enabled;
    private boolean linkActive;
    private String serverName;
    private LinkDns linkDns = new LinkDns();

    public static synchronized SystemDnsMonitor getInstance() {
        if (instance == null) {
            instance = new SystemDnsMonitor(BoostApplication.getAppContext());
        }
        return instance;
    }

    private SystemDnsMonitor(Context context) {
        this.context = context.getApplicationContext();
        read();
        if (SUPPORTED) {
            ContentResolver resolver = this.context.getContentResolver();
            resolver.registerContentObserver(Settings.Global.getUriFor(PRIVATE_DNS_MODE), false,
                    new ContentObserver(MainThread.getInstance().getHandler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            onConnectivityChanged();
                        }
                    });
        }
    }

    public void addListener(DnsChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DnsChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the setting and the active link again; listeners are told on the main thread only
     * when something changed.
     */
    public void onConnectivityChanged() {
        if (read()) {
            MainThread.getInstance().getHandler().post(() -> {
                for (DnsChangeListener listener : listeners) {
                    listener.onDnsChanged();
                }
            });
        }
    }

    private synchronized boolean read() {
        boolean newEnabled = false;
        boolean newActive = false;
        String newServer = null;
        LinkDns newDns = new LinkDns();
        if (SUPPORTED) {
            String mode = Settings.Global.getString(context.getContentResolver(), PRIVATE_DNS_MODE);
            newEnabled = mode != null && !MODE_OFF.equals(mode);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm != null ? cm.getActiveNetwork() : null;
            LinkProperties link = network != null ? cm.getLinkProperties(network) : null;
            if (link != null) {
                newActive = link.isPrivateDnsActive();
                newServer = link.getPrivateDnsServerName();
                Set<String> domains = new HashSet<>();
                if (!TextUtils.isEmpty(link.getDomains())) {
                    Collections.addAll(domains, link.getDomains().split(","));
                }
                newDns = new LinkDns(new ArrayList<>(link.getDnsServers()), domains);
            }
        }
        boolean changed = newEnabled != enabled || newActive != linkActive
                || !Objects.equals(newServer, serverName) || !newDns.equals(linkDns);
        enabled = newEnabled;
        linkActive = newActive;
        serverName = newServer;
        linkDns = newDns;
        return changed;
    }

    /** Private DNS is switched on in the system's settings, automatic or with a provider. */
    public synchronized boolean isPrivateDnsEnabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return isPrivateDnsEnabled();
    }

    /** The active link resolves through Private DNS. */
    public synchronized boolean isPrivateDnsActive() {
        return linkActive;
    }

    public boolean isDnsActive() {
        return isPrivateDnsActive();
    }

    /**
     * A provider's host name is in use on the active link: the system resolves every name there
     * itself, so the app's own DNS server is set aside.
     */
    public synchronized boolean isActive() {
        return linkActive && serverName != null;
    }

    public boolean isOverridden() {
        return isActive();
    }

    public boolean isBypassed() {
        return isActive();
    }

    public boolean isDisabled() {
        return isActive();
    }

    public boolean isSuppressed() {
        return isActive();
    }

    /** Switched on in the settings, but the active link does not use it (a VPN holds it back). */
    public synchronized boolean isPaused() {
        return enabled && !linkActive;
    }

    public synchronized LinkDns getLinkDns() {
        return linkDns;
    }

    public synchronized Set<String> getSearchDomains() {
        return linkDns.domains;
    }
}
