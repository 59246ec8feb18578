/*
 * Holds layout ids for code that reads them through this class, each static int copied from the
 * generated R.layout field when the class initializes; the abstract class keeps only statics.
 */
package resources;

import com.opera.max.global.R;

/**
 * Ids of the layouts that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class LayoutRes {
    /**
     * Fields are mutable ints, so a caller receives whatever id the field holds when it is read,
     * by default the R.layout id it was initialized from.
     */
    public static int bg_usage_alert_activity = R.layout.bg_usage_alert_activity;
    public static int fragment_cards = R.layout.fragment_cards;
    public static int layoutApp = R.layout.layout_app;
    public static int layoutAppList = R.layout.layout_app_list;
    public static int layoutCount = R.layout.layout_count;
    public static int layoutPlaceholderLarge = R.layout.layout_placeholder_large;
    public static int layoutPlaceholderSmall = R.layout.layout_placeholder_small;
    /**
     * Each lockscreen_ field names its own R.layout entry; lockscreen_sunset_card and
     * lockscreen_sunset_chip are two separate layouts, not one.
     */
    public static int lockscreen_ad_carousel = R.layout.lockscreen_ad_carousel;
    public static int lockscreen_ad_dwarf = R.layout.lockscreen_ad_dwarf;
    public static int lockscreen_ad_skinny = R.layout.lockscreen_ad_skinny;
    public static int lockscreen_footer = R.layout.lockscreen_footer;
    public static int lockscreen_more_count = R.layout.lockscreen_more_count;
    public static int lockscreen_notification = R.layout.lockscreen_notification;
    public static int lockscreen_notification_icons = R.layout.lockscreen_notification_icons;
    public static int lockscreen_sunset_card = R.layout.lockscreen_sunset_card;
    public static int lockscreen_sunset_chip = R.layout.lockscreen_sunset_chip;
    /**
     * These six mop_google_native_ fields point at six distinct layout resources.
     */
    public static int mop_google_native_ad = R.layout.mop_google_native_ad;
    public static int mop_google_native_ad_large = R.layout.mop_google_native_ad_large;
    public static int mop_google_native_ad_medium = R.layout.mop_google_native_ad_medium;
    public static int mop_google_native_ad_partner = R.layout.mop_google_native_ad_partner;
    public static int mop_google_native_ad_rounded = R.layout.mop_google_native_ad_rounded;
    public static int mop_google_native_option = R.layout.mop_google_native_option;
    public static int privacy_switch_card_proxy = R.layout.privacy_switch_card_proxy;
    public static int vpnDiscountLayout = R.layout.vpn_discount_layout;
}
