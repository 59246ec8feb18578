package features;

/**
 * Switches for features that a build can leave out. This build has them all.
 */
public final class FeatureConfig {
    /**
     * Leaves out the drawer's network group (the DNS and Wi-Fi scan tabs).
     */
    public static final boolean networkDisabled = false;

    private FeatureConfig() {
    }

    /**
     * Leaves the sunset cards off the home screen's card pages.
     */
    public static boolean isSunsetCardDisabled() {
        return false;
    }
}
