/*
 * Maps field names to layout resource ids; most field names here are camelCase forms of the
 * resource names, so the name alone may not match the file.
 */
package res;

import com.opera.max.global.R;

/**
 * Ids of the layouts that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class LayoutIds {
    /**
     * Each value is a layout id handed to LayoutInflater.inflate or setContentView, which builds a
     * new view tree on each use.
     */
    public static int adCarouselLayout = R.layout.ad_carousel_layout;
    public static int adsItem = R.layout.ads_item;
    public static int app_details_card = R.layout.app_details_card;
    public static int apps_usage_fragment = R.layout.apps_usage_fragment;
    public static int backgroundUsageItem = R.layout.background_usage_item;
    public static int blockingItem = R.layout.blocking_item;
    public static int connectedDevicesDialogLayout = R.layout.connected_devices_dialog_layout;
    public static int covertStateChangeItem = R.layout.covert_state_change_item;
    public static int customToast = R.layout.custom_toast;
    /**
     * day_picker_week_header and force_update_activity keep their resource names unchanged, unlike
     * their camelCase neighbours.
     */
    public static int day_picker_week_header = R.layout.day_picker_week_header;
    public static int force_update_activity = R.layout.force_update_activity;
    /**
     * Entries run in character-code order, so gapItem, gapLargeItem and gapStackedItem sort by the
     * letter after gap; a new entry keeps that order.
     */
    public static int gapItem = R.layout.gap_item;
    public static int gapLargeItem = R.layout.gap_large_item;
    public static int gapStackedItem = R.layout.gap_stacked_item;
    public static int installationItem = R.layout.installation_item;
    public static int layoutCustomTab = R.layout.layout_custom_tab;
    public static int layoutDialogMessage = R.layout.layout_dialog_message;
    public static int layoutSplashStats = R.layout.layout_splash_stats;
    public static int layoutVerifyDialog = R.layout.layout_verify_dialog;
    public static int milestoneMobileItem = R.layout.milestone_mobile_item;
    public static int milestoneWifiItem = R.layout.milestone_wifi_item;
    public static int notificationLayout = R.layout.notification_layout;
    /**
     * smart_menu reads the same resource as Layouts.smartMenu, so the two fields hold one id.
     */
    public static int smart_menu = R.layout.smart_menu;
    public static int stateChangeItem = R.layout.state_change_item;
    public static int topStateItem = R.layout.top_state_item;
    public static int wifi_fragment = R.layout.wifi_fragment;
}
