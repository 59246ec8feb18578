package com.opera.max.vpn;

import android.util.Pair;

import java.util.List;
import java.util.Objects;

/**
 * What a VPN session routes by: the routing rules' key, which the tunnel gets as its host, and
 * the DNS and savings state. Each update tells whether something changed.
 */
public class RoutingResult {
    private final boolean turboAvailable;
    private String host;
    private String certHash;
    private Pair pair;
    private boolean dataSaving;
    private UserDns userDns;

    /** The request key of the loaded rules, the rules' checksum and the VPN plan's level. */
    public static class RoutingDetails {
        public final String key;
        public final int uid;
        public final Integer level;

        public RoutingDetails(String key, int uid, Integer level) {
            this.key = key;
            this.uid = uid;
            this.level = level;
        }
    }

    public RoutingResult(boolean turboAvailable) {
        this.turboAvailable = turboAvailable;
    }

    /** Null details (no rules loaded) clear the host. True when the host changed. */
    public synchronized boolean updateFrom(RoutingDetails details) {
        String newHost = details != null ? details.key : null;
        certHash = details != null ? Integer.toString(details.uid) : null;
        if (Objects.equals(host, newHost)) {
            return false;
        }
        host = newHost;
        return true;
    }

    /**
     * The status is the chosen DNS service's domains and excluded domains, or the rules' host
     * alone while only savings run. The DNS service is used only when the VPN is ready for it.
     */
    public synchronized boolean update(Pair status, boolean vpnReady, boolean boostEnabled) {
        UserDns newDns = vpnReady && status != null && status.first instanceof List
                ? new UserDns((List) status.first, (List) status.second) : null;
        boolean changed = !Objects.equals(pair, status) || dataSaving != boostEnabled
                || !Objects.equals(userDns, newDns);
        pair = status;
        dataSaving = boostEnabled;
        userDns = newDns;
        return changed;
    }

    public synchronized String getHost() {
        return host;
    }

    /** The checksum of the rules the tunnel routes by; null before rules are loaded. */
    public synchronized String getCertHash() {
        return certHash;
    }

    public synchronized Pair getPair() {
        return pair;
    }

    public boolean isMobileAllowed() {
        return turboAvailable;
    }

    public synchronized boolean isDataSaving() {
        return dataSaving;
    }

    public synchronized UserDns getUserDns() {
        return userDns;
    }
}
