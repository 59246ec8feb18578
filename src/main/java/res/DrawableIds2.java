/*
 * Maps field names to drawable resource ids, each field named exactly as its resource.
 */
package res;

import com.opera.max.global.R;

/**
 * Ids of the drawables that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class DrawableIds2 {
    /**
     * The four bg_row entries are separate drawables; which one a row gets is chosen by the
     * caller.
     */
    public static int bg_row_first = R.drawable.bg_row_first;
    public static int bg_row_last = R.drawable.bg_row_last;
    public static int bg_row_middle = R.drawable.bg_row_middle;
    public static int bg_row_single = R.drawable.bg_row_single;
    public static int ic_add_time = R.drawable.ic_add_time;
    public static int ic_connection = R.drawable.ic_connection;
    public static int ic_default_location = R.drawable.ic_default_location;
    public static int ic_location_limited = R.drawable.ic_location_limited;
    public static int ic_locations_unavailable = R.drawable.ic_locations_unavailable;
    public static int ic_screen_off = R.drawable.ic_screen_off;
    public static int list_divider = R.drawable.list_divider;
    /**
     * Each id loads through the current configuration, so a drawable with density or night
     * variants yields the one that matches at load time.
     */
    public static int switch_thumb = R.drawable.switch_thumb;
    public static int switch_thumb_warning = R.drawable.switch_thumb_warning;
    public static int switch_track = R.drawable.switch_track;
    public static int switch_track_warning = R.drawable.switch_track_warning;
}
