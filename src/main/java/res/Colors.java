/*
 * Maps field names to colour resource ids, each field named exactly as its resource, so a caller
 * names a colour through this class.
 */
package res;

import com.opera.max.global.R;

/**
 * Ids of the colours that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Colors {
    /**
     * The fields are not final, so none is a compile-time constant: no switch case label can use
     * one, and each read goes through the field.
     */
    public static int ACTIVE_ICON = R.color.ACTIVE_ICON;
    public static int HIGHLIGHT_COLOR = R.color.HIGHLIGHT_COLOR;
    public static int INACTIVE_ICON = R.color.INACTIVE_ICON;
    public static int TEXT_COLOR = R.color.TEXT_COLOR;
    /**
     * Names run in character-code order, capitals first, then lower case, with an underscore after
     * any capital letter; a new entry keeps that order.
     */
    public static int accent = R.color.accent;
    /**
     * accent and accentColor are two different resources, so they hold two ids even if the colours
     * they resolve to are alike.
     */
    public static int accentColor = R.color.accentColor;
    public static int active_bullet_inner = R.color.active_bullet_inner;
    public static int active_foreground = R.color.active_foreground;
    public static int app_name_highlight = R.color.app_name_highlight;
    public static int blocked_icon_tint = R.color.blocked_icon_tint;
    public static int bullet = R.color.bullet;
    public static int bullet_inner = R.color.bullet_inner;
    public static int buttonTextColor = R.color.buttonTextColor;
    public static int chart_remainder = R.color.chart_remainder;
    public static int colorDisabled = R.color.colorDisabled;
    public static int colorPrimary = R.color.colorPrimary;
    public static int colorSecondary = R.color.colorSecondary;
    public static int connected_text = R.color.connected_text;
    public static int defaultTint = R.color.defaultTint;
    public static int deluxe_plus = R.color.deluxe_plus;
    public static int dialogIconColor = R.color.dialogIconColor;
    /**
     * dialogIconColor, dialog_icon and dialog_icon_tint are three separate resources, each with
     * its own id.
     */
    public static int dialog_icon = R.color.dialog_icon;
    public static int dialog_icon_tint = R.color.dialog_icon_tint;
    public static int drawer_divider = R.color.drawer_divider;
    public static int exposed_color = R.color.exposed_color;
    public static int facebook_autoplay_tint = R.color.facebook_autoplay_tint;
    public static int free_basics_big_tint = R.color.free_basics_big_tint;
    public static int gray = R.color.gray;
    public static int green = R.color.green;
    public static int highlighted_bullet = R.color.highlighted_bullet;
    public static int iconColor = R.color.iconColor;
    public static int icon_inactive = R.color.icon_inactive;
    public static int inactive = R.color.inactive;
    public static int notificationAccent = R.color.notificationAccent;
    /**
     * Each value is an id, not a colour; a caller resolves it through a Context's resources, which
     * pick the variant for the current configuration, such as night mode.
     */
    public static int notificationIconTint = R.color.notificationIconTint;
    public static int planIconColor = R.color.planIconColor;
    public static int plan_current = R.color.plan_current;
    public static int plan_discount = R.color.plan_discount;
    public static int plan_neutral = R.color.plan_neutral;
    public static int plan_savings = R.color.plan_savings;
    public static int primary = R.color.primary;
    public static int protected_color = R.color.protected_color;
    public static int red_500 = R.color.red_500;
    public static int se_grace_card_deactivated_text = R.color.se_grace_card_deactivated_text;
    public static int se_grace_card_icon_tint_activated = R.color.se_grace_card_icon_tint_activated;
    public static int se_grace_card_icon_tint_deactivated = R.color.se_grace_card_icon_tint_deactivated;
    public static int se_grace_card_label_text = R.color.se_grace_card_label_text;
    public static int se_link = R.color.se_link;
    public static int secondary_text = R.color.secondary_text;
    /**
     * stateOff and stateOn are two ids; which one applies is decided by the caller.
     */
    public static int stateOff = R.color.stateOff;
    public static int stateOn = R.color.stateOn;
    public static int text_inactive = R.color.text_inactive;
    public static int text_primary = R.color.text_primary;
    public static int text_secondary = R.color.text_secondary;
    public static int tint = R.color.tint;
    public static int title_text = R.color.title_text;
    public static int toggle_active = R.color.toggle_active;
    public static int toggle_inactive = R.color.toggle_inactive;
    /**
     * As for every field here, the name matches the resource name, so a field can be found from
     * the resource it reads and the reverse.
     */
    public static int white = R.color.white;
}
