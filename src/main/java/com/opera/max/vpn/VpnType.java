package com.opera.max.vpn;

import com.opera.max.util.ServerConnection;

/**
 * The VPN cluster a connection target belongs to: the app's global service, or a custom server
 * that a debug setting pointed the app at.
 */
public enum VpnType {
    GlobalMax,
    Custom;

    /** Null for no target. */
    public static VpnType of(ServerConnection.ConnectionTarget target) {
        if (target == null) {
            return null;
        }
        return target.custom ? Custom : GlobalMax;
    }

    public static VpnType fromTarget(ServerConnection.ConnectionTarget target) {
        return of(target);
    }

    /**
     * A type's own name gives that type; any other host or id of a country server is one of the
     * global service's. Null or empty gives null.
     */
    public static VpnType fromHost(String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        VpnType type = parse(host);
        return type != null ? type : GlobalMax;
    }

    /** Null when the name is no type's. */
    public static VpnType parse(String name) {
        for (VpnType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /** Users may be removed only from a custom cluster. */
    public boolean allowsUserRemoval() {
        return this != GlobalMax;
    }
}
