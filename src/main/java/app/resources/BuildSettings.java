package app.resources;

/**
 * Settings fixed when the app is built. This build adds no debug headers to the server pings and
 * runs on devices of every manufacturer.
 */
public final class BuildSettings {
    public static final String DEBUG_PING_MSISDN_HEADER_NAME = null;
    public static final String DEBUG_PING_MSISDN_HEADER_VALUE = null;
    public static final String EXTRA_HEADERS = null;
    // Empty: no manufacturer restriction.
    public static final String MANUFACTURER_RESTRICTION = "";

    private BuildSettings() {
    }
}
