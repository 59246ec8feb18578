package app.resources;

import com.opera.max.global.R;

/**
 * Ids of the plural strings that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class PluralIds {
    public static int mobileBlockedAppsPlural = R.plurals.mobileBlockedAppsPlural;
    public static int mobileBlockedSavingsAppsPlural = R.plurals.mobileBlockedSavingsAppsPlural;
    public static int wifiBlockedAppsPlural = R.plurals.wifiBlockedAppsPlural;
    public static int wifiBlockedSavingsAppsPlural = R.plurals.wifiBlockedSavingsAppsPlural;
}
