package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

/**
 * Collapsing toolbar that keeps how far it is collapsed, for the header above the toolbar (top
 * area), the part below it (bottom area), and the toolbar itself, each from 0 (expanded) to 1.
 * The top area collapses over the first half of the range, the bottom area over the whole range,
 * and the toolbar settles over the last half.
 */
public class MaxCollapsingToolbarLayout extends CollapsingToolbarLayout {

    private final MaxCollapsingToolbarLayoutOffsetListener offsetListener = new MaxCollapsingToolbarLayoutOffsetListener(this);
    private float collapsed;

    public MaxCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public MaxCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getTopAreaOffsetPercent() {
        return Math.min(1f, collapsed * 2f);
    }

    public float getBottomAreaOffsetPercent() {
        return collapsed;
    }

    public float getToolbarSettledPercent() {
        return Math.max(0f, collapsed * 2f - 1f);
    }

    static void handleOffsetChanged(MaxCollapsingToolbarLayout layout, AppBarLayout appBarLayout, int offset) {
        int range = layout.getHeight() - layout.getMinimumHeight();
        layout.collapsed = range > 0 ? Math.max(0f, Math.min(1f, (float) -offset / range)) : 0f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout)
            ((AppBarLayout) parent).addOnOffsetChangedListener(offsetListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout)
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        super.onDetachedFromWindow();
    }
}
