/*
 * Holds the ids of drawable resources for code that reads them through this class, each static int
 * taken from the generated R.drawable field when the class initializes. A resource named here may
 * also be named in DrawableIds, which keeps its own field for it. The two classes share no state,
 * so reassigning a field in one leaves the other's value unchanged.
 */
package resources;

import com.opera.max.global.R;

/**
 * Ids of the drawables that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class DrawableRes {
    /**
     * Fields are public and not final, so the value read is whatever the field holds at that
     * moment; by default that is the R.drawable id it was initialized from.
     */
    public static int ad_card_background = R.drawable.ad_card_background;
    public static int appsIcon = R.drawable.apps_icon;
    public static int backgroundPlain = R.drawable.background_plain;
    /**
     * backgroundPlain and the rounded-all, rounded-bottom and rounded-top backgrounds are four
     * separate resource ids, and none of them is derived from another.
     */
    public static int backgroundRoundedAll = R.drawable.background_rounded_all;
    public static int backgroundRoundedBottom = R.drawable.background_rounded_bottom;
    public static int backgroundRoundedTop = R.drawable.background_rounded_top;
    public static int bg_usage_alert_icon = R.drawable.bg_usage_alert_icon;
    public static int cloudflareIcon = R.drawable.cloudflare_icon;
    public static int comodoIcon = R.drawable.comodo_icon;
    public static int container_background = R.drawable.container_background;
    public static int defaultIcon = R.drawable.default_icon;
    public static int dialog_button_blue = R.drawable.dialog_button_blue;
    public static int dialog_button_green = R.drawable.dialog_button_green;
    public static int dialog_button_normal = R.drawable.dialog_button_normal;
    public static int dividerDrawable = R.drawable.divider_drawable;
    public static int googleIcon = R.drawable.google_icon;
    public static int ic_lockscreen_item = R.drawable.ic_lockscreen_item;
    public static int ic_more = R.drawable.ic_more;
    public static int ic_no_sim = R.drawable.ic_no_sim;
    public static int ic_notification_default = R.drawable.ic_notification_default;
    public static int ic_notification_opt_in = R.drawable.ic_notification_opt_in;
    public static int ic_privacy = R.drawable.ic_privacy;
    public static int ic_secondary_action = R.drawable.ic_secondary_action;
    public static int ic_secure_wifi = R.drawable.ic_secure_wifi;
    public static int ic_wasted_data = R.drawable.ic_wasted_data;
    public static int ic_web_app_frame = R.drawable.ic_web_app_frame;
    public static int iconPlaceholder = R.drawable.icon_placeholder;
    public static int iconWarning = R.drawable.icon_warning;
    /**
     * The five icon_rate fields appear as five, four, one, three, two because they are sorted by
     * name; each holds an opaque resource id that carries no rating number of its own.
     */
    public static int icon_rate_five = R.drawable.icon_rate_five;
    public static int icon_rate_four = R.drawable.icon_rate_four;
    public static int icon_rate_one = R.drawable.icon_rate_one;
    public static int icon_rate_three = R.drawable.icon_rate_three;
    public static int icon_rate_two = R.drawable.icon_rate_two;
    public static int icon_star_filled = R.drawable.icon_star_filled;
    public static int icon_star_outline = R.drawable.icon_star_outline;
    public static int list_item_inverted_background_oval_ripple = R.drawable.list_item_inverted_background_oval_ripple;
    public static int list_item_inverted_background_ripple = R.drawable.list_item_inverted_background_ripple;
    /**
     * Same resource as DrawableIds.locationIcon; each class holds its own field, so the two agree
     * only while neither is reassigned.
     */
    public static int locationIcon = R.drawable.location_icon;
    public static int mobileDataIcon = R.drawable.mobile_data_icon;
    public static int mop_ad_thumbnail_effect = R.drawable.mop_ad_thumbnail_effect;
    public static int mop_button_inverted_background = R.drawable.mop_button_inverted_background;
    public static int mop_native_ad_cache = R.drawable.mop_native_ad_cache;
    public static int openDnsIcon = R.drawable.open_dns_icon;
    public static int permissionIcon = R.drawable.permission_icon;
    public static int prohibitedIcon = R.drawable.prohibited_icon;
    public static int quad9Icon = R.drawable.quad9_icon;
    public static int scanAnimation = R.drawable.scan_animation;
    public static int seldeVoIcon = R.drawable.selde_vo_icon;
    /**
     * thumb and track each have an Off and an On field, and all four point at separate drawable
     * resources.
     */
    public static int thumbOff = R.drawable.thumb_off;
    public static int thumbOn = R.drawable.thumb_on;
    public static int trackOff = R.drawable.track_off;
    public static int trackOn = R.drawable.track_on;
    public static int usageAccessIcon = R.drawable.usage_access_icon;
    public static int wifiAlertsIcon = R.drawable.wifi_alerts_icon;
    public static int wifiDevicesIcon = R.drawable.wifi_devices_icon;
    public static int wifiHistoryIcon = R.drawable.wifi_history_icon;
}
