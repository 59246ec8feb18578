package app.resources;

import com.opera.max.global.R;

/**
 * Ids of the menus that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class MenuRes {
    public static int sortOptions = R.menu.sort_options;
}
