package res;

import com.opera.max.global.R;

/**
 * Ids of the layouts that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class LayoutIds4 {
    public static int fragment_locations = R.layout.fragment_locations;
    public static int loading_dialog = R.layout.loading_dialog;
    public static int location_action_item = R.layout.location_action_item;
    public static int location_item = R.layout.location_item;
    public static int location_section_header = R.layout.location_section_header;
}
