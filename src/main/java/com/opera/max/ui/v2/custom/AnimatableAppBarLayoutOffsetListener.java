/*
 * Forwards each AppBarLayout offset change to AnimatableAppBarLayout.handleOffsetChanged, together
 * with the layout given at construction, the bar and the offset.
 */
package com.opera.max.ui.v2.custom;

import com.google.android.material.appbar.AppBarLayout;

public final class AnimatableAppBarLayoutOffsetListener
        implements AppBarLayout.OnOffsetChangedListener {
    public final AnimatableAppBarLayout animatableLayout;

    public AnimatableAppBarLayoutOffsetListener(AnimatableAppBarLayout layout) {
        this.animatableLayout = layout;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        AnimatableAppBarLayout.handleOffsetChanged(this.animatableLayout, appBarLayout, offset);
    }
}
