/*
 * Copies resource ids from the global R class into three nested holders, one per resource kind, so
 * callers in this package use short names such as ColorRes.compressed.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.global.R;

/**
 * Ids of the colours, sizes and icons that TimelineStyles draws the timeline with.
 */
final class ResourceIds {
    /**
     * Each field is an Android resource id, not a colour value, so it must be resolved through a
     * Context or Resources before drawing.
     */
    static final class ColorRes {
        static final int compressed = R.color.compressed;
        static final int uncompressed = R.color.uncompressed;
        static final int savings_off = R.color.savings_off;
        static final int inactive = R.color.inactive;
        static final int covert_dangerous = R.color.covert_dangerous;
        static final int dot_highlight = R.color.dot_highlight;
    }

    /**
     * These ids name dimension resources, and their pixel sizes come only from resolving them
     * against the current display.
     */
    static final class DimenRes {
        static final int dot_outer_size = R.dimen.dot_outer_size;
        static final int dot_middle_size = R.dimen.dot_middle_size;
        static final int dot_inner_size = R.dimen.dot_inner_size;
        static final int icon_size = R.dimen.icon_size;
    }

    /**
     * Icons come in on and off pairs, one pair per mode.
     */
    static final class DrawableRes {
        static final int ic_mobile_savings_on = R.drawable.ic_mobile_savings_on;
        static final int ic_mobile_savings_off = R.drawable.ic_mobile_savings_off;
        static final int ic_wifi_savings_on = R.drawable.ic_wifi_savings_on;
        static final int ic_wifi_savings_off = R.drawable.ic_wifi_savings_off;
        static final int ic_roaming_on = R.drawable.ic_roaming_on;
        static final int ic_roaming_off = R.drawable.ic_roaming_off;
        static final int ic_covert_on = R.drawable.ic_covert_on;
        static final int ic_covert_off = R.drawable.ic_covert_off;
    }

    /**
     * The private constructor keeps the outer class from being instantiated, since it holds only
     * nested static holders.
     */
    private ResourceIds() {
    }
}
