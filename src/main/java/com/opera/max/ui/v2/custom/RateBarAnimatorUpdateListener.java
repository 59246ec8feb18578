/*
 * On each animation frame, hands the RateBar, its icon and the running ValueAnimator to the static
 * RateBar.onColorAnimationUpdate.
 */
package com.opera.max.ui.v2.custom;

import android.animation.ValueAnimator;
import android.widget.ImageView;

public final class RateBarAnimatorUpdateListener
        implements ValueAnimator.AnimatorUpdateListener {
    public final RateBar rateBar;
    public final ImageView icon;

    public RateBarAnimatorUpdateListener(RateBar rateBar, ImageView icon) {
        this.rateBar = rateBar;
        this.icon = icon;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        RateBar.onColorAnimationUpdate(this.rateBar, this.icon, animator);
    }
}
