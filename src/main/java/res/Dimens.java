/*
 * Maps field names to dimension resource ids, each field named exactly as its resource.
 */
package res;

import com.opera.max.global.R;

/**
 * Ids of the dimensions that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Dimens {
    /**
     * Values are ids, not sizes; a caller converts one through Resources, for example
     * getDimensionPixelSize, which scales it for the current display density.
     */
    public static int card_action_drawable_size = R.dimen.card_action_drawable_size;
    public static int card_button_end_padding = R.dimen.card_button_end_padding;
    public static int card_icon_size = R.dimen.card_icon_size;
    public static int card_margin = R.dimen.card_margin;
    public static int card_spacing = R.dimen.card_spacing;
    public static int card_top_margin = R.dimen.card_top_margin;
    public static int compound_icon_size = R.dimen.compound_icon_size;
    public static int countryFlagSize = R.dimen.countryFlagSize;
    public static int dialog_icon_size = R.dimen.dialog_icon_size;
    public static int dividerSize = R.dimen.dividerSize;
    public static int edgePadding = R.dimen.edgePadding;
    public static int free_basics_big_app_icon_size = R.dimen.free_basics_big_app_icon_size;
    /**
     * Names follow character-code order, so iconSize sits between free_basics_big_app_icon_size
     * and innerPadding; a new entry keeps that order.
     */
    public static int iconSize = R.dimen.iconSize;
    public static int innerPadding = R.dimen.innerPadding;
    public static int location_icon_size = R.dimen.location_icon_size;
    public static int lockscreen_divider_padding = R.dimen.lockscreen_divider_padding;
    public static int messagePaddingTop = R.dimen.messagePaddingTop;
    public static int plan_row_spacing = R.dimen.plan_row_spacing;
    public static int popupInset = R.dimen.popupInset;
    public static int popup_corner_radius = R.dimen.popup_corner_radius;
    public static int qualityIconSize = R.dimen.qualityIconSize;
    public static int sectionCornerRadius = R.dimen.sectionCornerRadius;
    public static int spanTextSize = R.dimen.spanTextSize;
    public static int statusTopPadding = R.dimen.statusTopPadding;
    /**
     * Not final, like every field here, so no switch case label can use it and each read goes
     * through the field.
     */
    public static int toast_icon_size = R.dimen.toast_icon_size;
}
