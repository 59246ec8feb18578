package com.opera.max;

import com.opera.max.util.ServerConnection;

/**
 * Settings of this build of the app: none of them forced.
 */
public final class AppConfig {
    /** An operator code (MCC+MNC) used instead of the SIM's; null uses the SIM's. */
    public static final String FORCED_MCC_MNC = null;

    /** More packages (comma separated) that may use the modes API; null for none. */
    public static final String MODES_API_ENABLED_PACKAGES = null;

    /** The referrer of an install that got none from the preinstall package; null for none. */
    public static final String REFERRER = null;

    /** The servers that the debug screen offers (host:port). */
    public static final String[] SERVERS = {ServerConnection.DEFAULT_SERVER};

    private AppConfig() {
    }
}
