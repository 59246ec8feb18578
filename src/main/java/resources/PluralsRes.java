package resources;

import com.opera.max.global.R;

/**
 * Ids of the plural strings that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class PluralsRes {
    public static int appsCountPlural = R.plurals.appsCountPlural;
    public static int connectedDevices = R.plurals.connectedDevices;
    public static int otherDevices = R.plurals.otherDevices;
    public static int web_app_notification_count = R.plurals.web_app_notification_count;
    public static int wifiNetworks = R.plurals.wifiNetworks;
}
