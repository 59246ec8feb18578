package resources;

import com.opera.max.global.R;

/**
 * Ids of the dimensions that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class DimenIds {
    public static int dialog_icon_size = R.dimen.dialog_icon_size;
}
