/*
 * Pairs a route type with a set of apps as a value. Two configs are equal when their types and
 * their app sets are equal, and hashCode combines the same two parts, so configs can serve as map
 * keys or be compared for a change.
 */
package ipc;

import java.util.Set;

/**
 * How the VPN routes apps, and the apps it names.
 */
public class RouteConfig {
    public enum RouteType {
        DirectMode
    }

    public final RouteType type;
    public final Set apps;

    public RouteConfig(RouteType type, Set apps) {
        this.type = type;
        this.apps = apps;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RouteConfig && type == ((RouteConfig) o).type && apps.equals(((RouteConfig) o).apps);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + apps.hashCode();
    }
}
