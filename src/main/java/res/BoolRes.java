package res;

import com.opera.max.global.R;

/**
 * Ids of the booleans that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class BoolRes {
    public static int tabletLayout = R.bool.tabletLayout;
}
