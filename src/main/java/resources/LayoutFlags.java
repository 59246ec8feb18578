package resources;

import res.Sunset;

/**
 * Flags that pick a screen's layout.
 */
public final class LayoutFlags {
    private LayoutFlags() {
    }

    public static boolean isSunset() {
        return Sunset.isActive();
    }
}
