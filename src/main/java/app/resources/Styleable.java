/*
 * Each int[] is an attribute set that a view passes to obtainStyledAttributes. Each int field is
 * an index into the TypedArray that call returns, valid only for its own set: RibbonView_text goes
 * with RibbonView, not with another set. The arrays are the same objects R holds, not copies, so
 * writing into one changes R's array too.
 */
package app.resources;

import com.opera.max.global.R;

/**
 * The styleables that the custom views read, and the index of each attribute in them.
 */
public abstract class Styleable {
    /**
     * Only the array is kept here; this class has no index fields for this set.
     */
    public static int[] BlockAppsLists = R.styleable.BlockAppsLists;
    public static int[] BottomNavigationButton = R.styleable.BottomNavigationButton;
    public static int BottomNavigationButton_icon = R.styleable.BottomNavigationButton_icon;
    public static int BottomNavigationButton_text = R.styleable.BottomNavigationButton_text;
    public static int[] DrawerRadioButton = R.styleable.DrawerRadioButton;
    public static int DrawerRadioButton_auto_icon = R.styleable.DrawerRadioButton_auto_icon;
    public static int DrawerRadioButton_navigation_icon = R.styleable.DrawerRadioButton_navigation_icon;
    public static int DrawerRadioButton_navigation_icon_size = R.styleable.DrawerRadioButton_navigation_icon_size;
    public static int[] PrivacySwitchCardProxy = R.styleable.PrivacySwitchCardProxy;
    /**
     * The only index listed for this set.
     */
    public static int PrivacySwitchCardProxy_mobileCardPaddingTop = R.styleable.PrivacySwitchCardProxy_mobileCardPaddingTop;
    public static int[] RibbonView = R.styleable.RibbonView;
    public static int RibbonView_ribbonColor = R.styleable.RibbonView_ribbonColor;
    public static int RibbonView_ribbonInset = R.styleable.RibbonView_ribbonInset;
    public static int RibbonView_text = R.styleable.RibbonView_text;
    public static int RibbonView_textColor = R.styleable.RibbonView_textColor;
    public static int RibbonView_textOffset = R.styleable.RibbonView_textOffset;
    public static int RibbonView_textSize = R.styleable.RibbonView_textSize;
    public static int[] SmartMenuItemView = R.styleable.SmartMenuItemView;
    public static int SmartMenuItemView_checkableAttr = R.styleable.SmartMenuItemView_checkableAttr;
    public static int SmartMenuItemView_groupId = R.styleable.SmartMenuItemView_groupId;
    public static int[] pickerAttrs = R.styleable.pickerAttrs;
    /**
     * Indexes pickerAttrs despite lacking its prefix, like the next field.
     */
    public static int selectedStyleAttr = R.styleable.pickerAttrs_selectedStyleAttr;
    public static int unselectedStyleAttr = R.styleable.pickerAttrs_unselectedStyleAttr;
}
