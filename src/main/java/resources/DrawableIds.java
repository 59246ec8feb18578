/*
 * Holds the ids of drawable resources for code that reads them through this class. Each static int
 * is copied from the generated R.drawable field of the same resource when the class is first
 * initialized. The class is abstract and declares no instance members, so its fields are read only
 * by static access.
 */
package resources;

import com.opera.max.global.R;

/**
 * Ids of the drawables that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class DrawableIds {
    /**
     * These four upper-case fields are ordinary mutable ints like the rest, not constants, so
     * assigning to any of them changes what every later reader of this class gets.
     */
    public static int DNS_ACTIVE_ICON = R.drawable.dns_active_icon;
    public static int DNS_BIG_ICON = R.drawable.dns_big_icon;
    public static int DNS_DISCONNECTED_ICON = R.drawable.dns_disconnected_icon;
    public static int DNS_SMALL_ICON = R.drawable.dns_small_icon;
    public static int boostOffIcon = R.drawable.boost_off_icon;
    public static int boostOnIcon = R.drawable.boost_on_icon;
    public static int camouflagedIpIcon = R.drawable.camouflaged_ip_icon;
    public static int cloudIcon = R.drawable.cloud_icon;
    public static int connectVpnIcon = R.drawable.connect_vpn_icon;
    public static int connectedDevicesIcon = R.drawable.connected_devices_icon;
    /**
     * countryFallbackIcon, countryIcon, defaultCountryIcon and noCountryIcon each point to a
     * different drawable resource, so a caller choosing among them gets four distinct ids.
     */
    public static int countryFallbackIcon = R.drawable.country_fallback_icon;
    public static int countryIcon = R.drawable.country_icon;
    public static int defaultCountryIcon = R.drawable.default_country_icon;
    public static int defaultNotificationIcon = R.drawable.default_notification_icon;
    public static int deluxeBigIcon = R.drawable.deluxe_big_icon;
    public static int deluxeIcon = R.drawable.deluxe_icon;
    public static int disconnectedIcon = R.drawable.disconnected_icon;
    public static int iconFourth = R.drawable.icon_fourth;
    public static int iconPercent = R.drawable.icon_percent;
    public static int iconPrivacy = R.drawable.icon_privacy;
    public static int iconThird = R.drawable.icon_third;
    /**
     * Holds the same R.drawable.location_icon id as DrawableRes.locationIcon, so both names
     * resolve to one resource unless one of the two fields is reassigned.
     */
    public static int locationIcon = R.drawable.location_icon;
    public static int mobileIcon = R.drawable.mobile_icon;
    public static int noCountryIcon = R.drawable.no_country_icon;
    public static int savingsIcon = R.drawable.savings_icon;
    public static int savingsMobileOffIcon = R.drawable.savings_mobile_off_icon;
    public static int savingsMobileOnIcon = R.drawable.savings_mobile_on_icon;
    public static int savingsWifiOffIcon = R.drawable.savings_wifi_off_icon;
    public static int savingsWifiOnIcon = R.drawable.savings_wifi_on_icon;
    public static int smallIcon = R.drawable.small_icon;
    public static int ultraIcon = R.drawable.ultra_icon;
    public static int upgradeBigIcon = R.drawable.upgrade_big_icon;
    public static int upgradeIcon = R.drawable.upgrade_icon;
    public static int viewSmallIcon = R.drawable.view_small_icon;
    public static int wifiIcon = R.drawable.wifi_icon;
}
