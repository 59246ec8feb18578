package resources;

import com.opera.max.global.R;

/**
 * Ids of the theme attributes that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Attrs {
    public static int selectableItemBackground = R.attr.selectableItemBackground;
}
