package resources;

import com.opera.max.global.R;

/**
 * Ids of the styles that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Styles {
    public static int dialogTheme = R.style.dialogTheme;
    public static int dialog_animation = R.style.dialog_animation;
    public static int dialog_theme = R.style.dialog_theme;
    public static int discount_text = R.style.discount_text;
    public static int highlight_text_appearance = R.style.highlight_text_appearance;
    public static int popupStyle = R.style.popupStyle;
    public static int popupTheme = R.style.popupTheme;
    public static int popup_animation = R.style.popup_animation;
    public static int popup_dialog = R.style.popup_dialog;
    public static int timeAppearance = R.style.timeAppearance;
}
