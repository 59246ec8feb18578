package resources;

import com.opera.max.global.R;

/**
 * Ids of the colours that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class ColorIds {
    public static int accent_color = R.color.accent_color;
    public static int dialog_icon_color = R.color.dialog_icon_color;
    public static int noConnectionColor = R.color.noConnectionColor;
    public static int week_header_background = R.color.week_header_background;
}
