package resources;

import com.opera.max.global.R;

/**
 * Ids of the layouts that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class LayoutRes {
    public static int fragment_cards = R.layout.fragment_cards;
}
