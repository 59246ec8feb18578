/*
 * Holds view ids for code that looks views up through this class, each static int taken from the
 * generated R.id field of the same name when the class initializes. The class is abstract and
 * holds only statics.
 */
package resources;

import com.opera.max.global.R;

/**
 * Ids of the view ids that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class IdRes {
    /**
     * Each field keeps the exact name of its R.id entry, camel case such as clickArea and
     * secondIcon included. The values are plain ids and do not record which layout declares each
     * view.
     */
    public static int action = R.id.action;
    public static int ad = R.id.ad;
    public static int ad_card = R.id.ad_card;
    public static int ad_container = R.id.ad_container;
    public static int ad_first = R.id.ad_first;
    public static int ad_second = R.id.ad_second;
    public static int ad_third = R.id.ad_third;
    public static int boost_debug = R.id.boost_debug;
    public static int card_type_tag = R.id.card_type_tag;
    public static int cards_layout = R.id.cards_layout;
    public static int clickArea = R.id.clickArea;
    public static int description = R.id.description;
    public static int footer = R.id.footer;
    public static int icon = R.id.icon;
    public static int icons = R.id.icons;
    public static int icons_background = R.id.icons_background;
    public static int icons_more = R.id.icons_more;
    public static int lower_block = R.id.lower_block;
    /**
     * The mh_ fields and mop_ad_interaction are plain ints like the rest. None of them is final,
     * so a reassignment is seen by every later lookup.
     */
    public static int mh_ad_button = R.id.mh_ad_button;
    public static int mh_ad_view = R.id.mh_ad_view;
    public static int mh_cta = R.id.mh_cta;
    public static int mh_icon_image = R.id.mh_icon_image;
    public static int mh_image_layout = R.id.mh_image_layout;
    public static int mh_option_icon = R.id.mh_option_icon;
    public static int mh_text = R.id.mh_text;
    public static int mh_title = R.id.mh_title;
    public static int mop_ad_interaction = R.id.mop_ad_interaction;
    public static int more_count = R.id.more_count;
    public static int price = R.id.price;
    /**
     * The three privacy_ fields hold three separate view ids, one for each R.id entry, with no
     * value in common.
     */
    public static int privacy_mobile_switch_card = R.id.privacy_mobile_switch_card;
    public static int privacy_switch_card = R.id.privacy_switch_card;
    public static int privacy_wifi_no_switch_card = R.id.privacy_wifi_no_switch_card;
    public static int scroll_view = R.id.scroll_view;
    public static int secondIcon = R.id.secondIcon;
    public static int sunset_chip = R.id.sunset_chip;
    public static int swipe_refresh = R.id.swipe_refresh;
    public static int title = R.id.title;
    public static int toggle = R.id.toggle;
    public static int transition_container = R.id.transition_container;
    public static int upper_block = R.id.upper_block;
    public static int upper_frame = R.id.upper_frame;
}
