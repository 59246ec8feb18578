package res;

import com.opera.max.global.R;

/**
 * Ids of the layouts that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class LayoutIds {
    public static int appItem = R.layout.app_item;
    public static int apps_usage_fragment = R.layout.apps_usage_fragment;
    public static int customToast = R.layout.custom_toast;
    public static int day_picker_week_header = R.layout.day_picker_week_header;
    public static int force_update_activity = R.layout.force_update_activity;
    public static int layoutSplashStats = R.layout.layout_splash_stats;
    public static int notificationLayout = R.layout.notification_layout;
    public static int wifi_fragment = R.layout.wifi_fragment;
}
