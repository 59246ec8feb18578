package app.resources;

import com.opera.max.global.R;

/**
 * Ids of the styles that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Raw {
    public static int count_highlight = R.style.count_highlight;
    public static int dialogStyle = R.style.dialogStyle;
    public static int drawer_item_checked = R.style.drawer_item_checked;
    public static int drawer_item_unchecked = R.style.drawer_item_unchecked;
    public static int durationAppearance = R.style.durationAppearance;
    public static int time_text_appearance = R.style.time_text_appearance;
    public static int windowAnimations = R.style.windowAnimations;
}
