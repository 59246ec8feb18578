package res;

import com.opera.max.global.R;

/**
 * Ids of the menus that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Menus {
    public static int premium_menu = R.menu.premium_menu;
    public static int wifiHistory = R.menu.wifi_history;
}
