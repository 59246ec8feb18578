/*
 * Maps field names to layout resource ids, mixing fields named as their resources with camelCase
 * names for others.
 */
package res;

import com.opera.max.global.R;

/**
 * Ids of the layouts that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Layouts {
    /**
     * Each value is an id handed to LayoutInflater.inflate or setContentView; the views are built
     * anew on each use.
     */
    public static int activity_apps_usage = R.layout.activity_apps_usage;
    public static int activity_privacy_stats = R.layout.activity_privacy_stats;
    public static int activity_sunset = R.layout.activity_sunset;
    public static int base_enable_card = R.layout.base_enable_card;
    public static int bgUsageCardLayout = R.layout.bg_usage_card_layout;
    /**
     * cardLayout and the card_ entries after it are separate layouts; the shared prefix alone ties
     * none of them together.
     */
    public static int cardLayout = R.layout.card_layout;
    public static int card_oem_manage_mobile_privacy = R.layout.card_oem_manage_mobile_privacy;
    public static int card_unprotected_apps = R.layout.card_unprotected_apps;
    public static int card_you_are_at_risk = R.layout.card_you_are_at_risk;
    public static int cards_fragment = R.layout.cards_fragment;
    public static int day_picker = R.layout.day_picker;
    public static int dialog_loading = R.layout.dialog_loading;
    public static int featureItemLayout = R.layout.feature_item_layout;
    public static int layoutAccessItem = R.layout.layout_access_item;
    public static int layoutAppWidget = R.layout.layout_app_widget;
    public static int layoutWifiButtonCard = R.layout.layout_wifi_button_card;
    public static int layoutWifiDialog = R.layout.layout_wifi_dialog;
    public static int listGroupHeader = R.layout.list_group_header;
    public static int lockscreen_activity = R.layout.lockscreen_activity;
    public static int main_activity = R.layout.main_activity;
    public static int month_picker = R.layout.month_picker;
    public static int plan_toast = R.layout.plan_toast;
    public static int plans_section_header = R.layout.plans_section_header;
    public static int premium_fragment = R.layout.premium_fragment;
    /**
     * premium_plan_feature and premium_plan_row are two layouts, and premium_smart_menu is a
     * third, apart from smartMenu.
     */
    public static int premium_plan_feature = R.layout.premium_plan_feature;
    public static int premium_plan_row = R.layout.premium_plan_row;
    public static int premium_smart_menu = R.layout.premium_smart_menu;
    public static int privacyStatsItem = R.layout.privacy_stats_item;
    public static int progress_dialog = R.layout.progress_dialog;
    public static int settingRow = R.layout.setting_row;
    public static int settingsFragment = R.layout.settings_fragment;
    public static int settingsSection = R.layout.settings_section;
    public static int sign_in_header = R.layout.sign_in_header;
    public static int sku_row = R.layout.sku_row;
    public static int sku_selection_dialog = R.layout.sku_selection_dialog;
    /**
     * smartMenu reads the same resource as LayoutIds.smart_menu, so the two fields hold one id,
     * and a change to that layout shows through both.
     */
    public static int smartMenu = R.layout.smart_menu;
    public static int sunset_chip_layout = R.layout.sunset_chip_layout;
    public static int tab_hint = R.layout.tab_hint;
    public static int text_scaling_card = R.layout.text_scaling_card;
    /**
     * timelineLayout, timeline_bars_item and timeline_list_item sit in character-code order,
     * capitals before the underscore, like every entry here.
     */
    public static int timelineLayout = R.layout.timeline_layout;
    public static int timeline_bars_item = R.layout.timeline_bars_item;
    public static int timeline_list_item = R.layout.timeline_list_item;
    public static int vipDialogLayout = R.layout.vip_dialog_layout;
    public static int vpn_discount_popup = R.layout.vpn_discount_popup;
    public static int wastedDataCardLayout = R.layout.wasted_data_card_layout;
    public static int wifiHistoryFragment = R.layout.wifi_history_fragment;
    public static int wifiHistoryHeader = R.layout.wifi_history_header;
    public static int wifiHistoryItem = R.layout.wifi_history_item;
    /**
     * Like the rest, not final, so no switch case label can use it and each read goes through the
     * field.
     */
    public static int wifiNetworksActivity = R.layout.wifi_networks_activity;
}
