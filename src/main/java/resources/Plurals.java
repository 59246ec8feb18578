package resources;

import com.opera.max.global.R;

/**
 * Ids of the plural strings that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Plurals {
    public static int appsAtRisk = R.plurals.appsAtRisk;
    public static int appsWithTrackers = R.plurals.appsWithTrackers;
    public static int blocked_apps_bg_data_message = R.plurals.blocked_apps_bg_data_message;
    public static int pluralSavings = R.plurals.pluralSavings;
    public static int requestsExposed = R.plurals.requestsExposed;
    public static int wifiNetworks = R.plurals.wifiNetworks;
}
