package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

/**
 * App bar that tells its Animator how far it is expanded while it collapses and expands: 1 when
 * fully expanded, 0 when collapsed to the animator's minimum height.
 */
public class AnimatableAppBarLayout extends AppBarLayout {

    public interface Animator {
        void onProgress(float progress);

        int getMinHeight();

        int getMaxHeight();
    }

    private final AnimatableAppBarLayoutOffsetListener offsetListener = new AnimatableAppBarLayoutOffsetListener(this);
    private Animator animator;

    public AnimatableAppBarLayout(Context context) {
        super(context);
    }

    public AnimatableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    static void handleOffsetChanged(AnimatableAppBarLayout layout, AppBarLayout appBarLayout, int offset) {
        Animator animator = layout.animator;
        if (animator == null)
            return;
        // offset is 0 when expanded and goes negative as the bar collapses.
        int range = animator.getMaxHeight() - animator.getMinHeight();
        float progress = range > 0 ? 1f + (float) offset / range : 1f;
        animator.onProgress(Math.max(0f, Math.min(1f, progress)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnOffsetChangedListener(offsetListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeOnOffsetChangedListener(offsetListener);
        super.onDetachedFromWindow();
    }
}
