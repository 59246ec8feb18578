/*
 * Forwards each AppBarLayout offset change to MaxCollapsingToolbarLayout.handleOffsetChanged,
 * passing along the collapsing toolbar given at construction, the bar and the offset.
 */
package com.opera.max.ui.v2.custom;

import com.google.android.material.appbar.AppBarLayout;

public final class MaxCollapsingToolbarLayoutOffsetListener implements AppBarLayout.OnOffsetChangedListener {
    public final MaxCollapsingToolbarLayout collapsingToolbar;

    public MaxCollapsingToolbarLayoutOffsetListener(MaxCollapsingToolbarLayout collapsingToolbar) {
        this.collapsingToolbar = collapsingToolbar;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        MaxCollapsingToolbarLayout.handleOffsetChanged(this.collapsingToolbar, appBarLayout, offset);
    }

}
