/*
 * Holds string ids for code that reads text through this class, each static int taken from the
 * generated R.string field of the same name when the class initializes. The values are ids, not
 * text, so callers still resolve them through Android's resources to get the string. For names
 * ending in Format, the number of arguments is set by the string resource itself, not by anything
 * here.
 */
package resources;

import com.opera.max.global.R;

/**
 * Ids of the strings that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class StringRes {
    /**
     * Like every field here, this one is public and not final, so any assignment to it replaces
     * the id for every later reader.
     */
    public static int ad_consent_action = R.string.ad_consent_action;
    public static int bg_usage_alert_title = R.string.bg_usage_alert_title;
    public static int buttonOpenPremium = R.string.buttonOpenPremium;
    /**
     * The four channel_ fields are separate string ids only; nothing in this class creates or
     * registers anything with them.
     */
    public static int channel_generic_name = R.string.channel_generic_name;
    public static int channel_overlay_alternative_name = R.string.channel_overlay_alternative_name;
    public static int channel_requested_from_api_name = R.string.channel_requested_from_api_name;
    public static int channel_ultra_apps_name = R.string.channel_ultra_apps_name;
    public static int data_usage = R.string.data_usage;
    public static int discountDefaultDescription = R.string.discountDefaultDescription;
    public static int discountDetailsPriceFormat = R.string.discountDetailsPriceFormat;
    /**
     * discountDetailsPriceFormat, discountPriceFormat and discountTitleFormat are three distinct
     * ids; the format arguments each one expects are fixed by its string resource, not by this
     * field.
     */
    public static int discountPriceFormat = R.string.discountPriceFormat;
    public static int discountTitleFormat = R.string.discountTitleFormat;
    public static int dnsServerDialogMessage = R.string.dnsServerDialogMessage;
    public static int dnsServerDialogTitle = R.string.dnsServerDialogTitle;
    public static int enable_notifications_action = R.string.enable_notifications_action;
    public static int enable_notifications_message = R.string.enable_notifications_message;
    public static int enable_notifications_title = R.string.enable_notifications_title;
    public static int lockscreen_item_header = R.string.lockscreen_item_header;
    /**
     * The three mopub_ctv_ad_choices fields are three separate string ids.
     */
    public static int mopub_ctv_ad_choices = R.string.mopub_ctv_ad_choices;
    public static int mopub_ctv_ad_choices_cancel = R.string.mopub_ctv_ad_choices_cancel;
    public static int mopub_ctv_ad_choices_submit = R.string.mopub_ctv_ad_choices_submit;
    public static int more_notifications = R.string.more_notifications;
    public static int newPlanMessageFormat = R.string.newPlanMessageFormat;
    public static int newPlanTitle = R.string.newPlanTitle;
    public static int newPlansMessage = R.string.newPlansMessage;
    public static int newPlansTitle = R.string.newPlansTitle;
    public static int num_apps_confused = R.string.num_apps_confused;
    public static int primary_action_label = R.string.primary_action_label;
    public static int privacy = R.string.privacy;
    public static int requests_private = R.string.requests_private;
    public static int savings = R.string.savings;
    public static int secondary_action_label = R.string.secondary_action_label;
    public static int usageAccessButton = R.string.usageAccessButton;
    public static int usageAccessMessage = R.string.usageAccessMessage;
    public static int usageAccessTitle = R.string.usageAccessTitle;
    public static int v2_apps_top_mobile_data_expanded = R.string.v2_apps_top_mobile_data_expanded;
    /**
     * Pairs by name with v2_apps_top_mobile_data_expanded but reads its own R.string field,
     * spelled as shown, so renaming either field also means renaming the R entry it reads.
     */
    public static int v2_apps_top_mobire_data_collapsed = R.string.v2_apps_top_mobire_data_collapsed;
    public static int v2_apps_unprotected_in = R.string.v2_apps_unprotected_in;
    public static int v2_apps_unprotected_location = R.string.v2_apps_unprotected_location;
    public static int v2_card_removed = R.string.v2_card_removed;
    public static int v2_common_cancel = R.string.v2_common_cancel;
    public static int v2_common_mobile_data = R.string.v2_common_mobile_data;
    public static int v2_cta_choose_plans = R.string.v2_cta_choose_plans;
    public static int v2_plan_free_plus = R.string.v2_plan_free_plus;
    public static int v2_popup_free_plus_body = R.string.v2_popup_free_plus_body;
    public static int v2_popup_free_plus_title = R.string.v2_popup_free_plus_title;
    public static int v2_see_apps_data = R.string.v2_see_apps_data;
    /**
     * The on and off toast strings are two ids, and the choice between them is left to the caller.
     */
    public static int v2_sell_toast_mobile_data_off = R.string.v2_sell_toast_mobile_data_off;
    public static int v2_sell_toast_mobile_data_on = R.string.v2_sell_toast_mobile_data_on;
    public static int vpnProhibitedMessage = R.string.vpnProhibitedMessage;
    public static int vpnProhibitedTitle = R.string.vpnProhibitedTitle;
    public static int wiFiAlerts = R.string.wiFiAlerts;
}
