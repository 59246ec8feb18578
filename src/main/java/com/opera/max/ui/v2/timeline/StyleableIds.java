package com.opera.max.ui.v2.timeline;

import com.opera.max.global.R;

/**
 * The timeline views' layout attributes (declare-styleable Tv).
 */
public final class StyleableIds {
    public static final int[] Tv = R.styleable.Tv;
    public static final int Tv_showAds = R.styleable.Tv_showAds;

    private StyleableIds() {
    }
}
