/*
 * Each field holds a resource id, not a size; a size in pixels comes from resolving the id through
 * the app's Resources. The ids are copied from R when the class loads. The fields are static but
 * not final, so a new assignment changes the id every later reader gets. The class is abstract and
 * has no instance members, so no instance of it is made.
 */
package app.resources;

import com.opera.max.global.R;

/**
 * Ids of the dimensions that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class DimenRes {
    /**
     * Pass this to getDimension or getDimensionPixelSize to read the value; the int itself is only
     * a key.
     */
    public static int DotSize = R.dimen.DotSize;
    public static int actionIconSize = R.dimen.actionIconSize;
    public static int animationPadding = R.dimen.animationPadding;
    public static int badgeIconSize = R.dimen.badgeIconSize;
    public static int badge_size = R.dimen.badge_size;
    public static int bigIconSize = R.dimen.bigIconSize;
    public static int button_close_padding = R.dimen.button_close_padding;
    public static int button_minimum_size = R.dimen.button_minimum_size;
    public static int cardCornerRadius = R.dimen.cardCornerRadius;
    public static int cardMarginTop = R.dimen.cardMarginTop;
    public static int card_margin = R.dimen.card_margin;
    public static int card_padding_top = R.dimen.card_padding_top;
    public static int card_spacing = R.dimen.card_spacing;
    public static int card_title_drawable_padding = R.dimen.card_title_drawable_padding;
    public static int card_top_margin = R.dimen.card_top_margin;
    public static int carouselPadding = R.dimen.carouselPadding;
    public static int dialog_icon_size = R.dimen.dialog_icon_size;
    public static int dimenIconSize = R.dimen.dimenIconSize;
    public static int dividerSize = R.dimen.dividerSize;
    public static int divider_inset = R.dimen.divider_inset;
    public static int emptyIconSize = R.dimen.emptyIconSize;
    /**
     * flagSize and flag_size below name two separate resources with their own ids; changing one in
     * the resources leaves the other as it was.
     */
    public static int flagSize = R.dimen.flagSize;
    public static int flag_size = R.dimen.flag_size;
    /**
     * Same for iconSize and icon_size: distinct names, distinct ids.
     */
    public static int iconSize = R.dimen.iconSize;
    public static int icon_size = R.dimen.icon_size;
    public static int lockscreen_bottom_offset = R.dimen.lockscreen_bottom_offset;
    public static int lockscreen_side_padding = R.dimen.lockscreen_side_padding;
    public static int native_ad_image_height = R.dimen.native_ad_image_height;
    public static int notification_icon_margin = R.dimen.notification_icon_margin;
    public static int notification_icon_size = R.dimen.notification_icon_size;
    /**
     * paddingLarge and padding_large, and paddingSmall and padding_small, are likewise separate
     * resources, whatever their values.
     */
    public static int paddingLarge = R.dimen.paddingLarge;
    public static int paddingSmall = R.dimen.paddingSmall;
    public static int padding_default = R.dimen.padding_default;
    public static int padding_large = R.dimen.padding_large;
    public static int padding_medium = R.dimen.padding_medium;
    public static int padding_small = R.dimen.padding_small;
    /**
     * A resource of its own, not derived from padding_small or padding_medium.
     */
    public static int padding_small_medium = R.dimen.padding_small_medium;
    public static int planIconSize = R.dimen.planIconSize;
    public static int refresh_offset = R.dimen.refresh_offset;
    public static int rowIconSize = R.dimen.rowIconSize;
    public static int row_padding_inner = R.dimen.row_padding_inner;
    public static int row_padding_outer = R.dimen.row_padding_outer;
    public static int smallIconSize = R.dimen.smallIconSize;
    public static int textIconSize = R.dimen.textIconSize;
    public static int titleIconSize = R.dimen.titleIconSize;
    public static int toast_icon_size = R.dimen.toast_icon_size;
    /**
     * Last id in the list; a new dimension needs a field here, copied from R.dimen like the rest,
     * before code can read it through this class.
     */
    public static int web_app_big_icon_size = R.dimen.web_app_big_icon_size;
}
