package resources;

import res.Sunset;

/**
 * Push messages are suppressed once the service has ended.
 */
public final class AppIcons {
    private AppIcons() {
    }

    public static boolean isSuppressed() {
        return Sunset.isActive();
    }
}
