/*
 * A five-icon rating bar. Each icon starts with its own rate image tinted in its own rating color.
 * Tapping an icon runs a one-time animation that ends by recording that icon's index as the
 * rating. animateRating plays a pulse on the tapped icon, then a staggered swap of every icon to a
 * filled or outlined star. runningAnimator and rating together block further taps. The listener is
 * told when the animation starts and ends. The rating is saved and restored through
 * RatingSavedState, and setIcons redraws the final state without animation.
 */
package com.opera.max.ui.v2.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;

public class RateBar extends LinearLayout {
    /**
     * Indexed by child position. initViews adds one child per entry, so the bar always holds five
     * icons.
     */
    private static final int[] iconIds = {
            DrawableRes.icon_rate_one,
            DrawableRes.icon_rate_two,
            DrawableRes.icon_rate_three,
            DrawableRes.icon_rate_four,
            DrawableRes.icon_rate_five
    };
    /**
     * Rating colors by index. Before rating, each icon is tinted with its own entry. After rating,
     * the entry at the chosen index tints every filled star.
     */
    public static final int[] ratingColors = new int[]{
            ColorRes.rating_low,
            ColorRes.rating_low,
            ColorRes.rating_medium,
            ColorRes.rating_high,
            ColorRes.rating_high
    };

    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private int[] activeColors;
    private int inactiveColor;
    /**
     * -1 means not yet rated. Otherwise this is the 0-based index of the tapped icon.
     */
    private int rating = -1;

    private OnRateChangedListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v2) {
            // ignore clicks once rated or while animating
            if (rating == -1 && runningAnimator == null) {
                // The rating is the clicked child's index: 0 for the first icon, 4 for the last.
                for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
                    if (getChildAt(i) == v2) {
                        animateRating(i);
                    }
                }
            }
        }
    };
    private AnimatorSet runningAnimator;

    public RateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public static void onColorAnimationUpdate(RateBar view, ImageView imageView, ValueAnimator valueAnimator) {
        view.updateColorFilters(imageView, valueAnimator);
    }

    private AnimatorSet createRatingAnimator(int i) {
        AnimatorSet set = new AnimatorSet();
        for (int j = 0, childCount = getChildCount(); j < childCount; j++) {
            AppCompatImageView v = (AppCompatImageView) getChildAt(j);
            // Example: tapping index 2 fills stars 0 to 2 in the resolved rating_medium color and
            // outlines stars 3 and 4 in the inactive color.
            int color = j <= i ? activeColors[i] : inactiveColor;
            int iconId = j <= i ? DrawableRes.icon_star_filled : DrawableRes.icon_star_outline;

            AnimatorSet iconSwapAnimator = createIconSwapAnimator(v, iconId, color);
            // A 75 ms stagger per child, so the fifth icon starts swapping 300 ms after the first.
            iconSwapAnimator.setStartDelay(j * 75);
            set.play(iconSwapAnimator);
        }
        return set;
    }

    private AnimatorSet createPulseAnimator(ImageView view) {
        ObjectAnimator up = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(SCALE_X, 1.3F),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1.3F));
        up.setDuration(300);
        // Only the 300 ms grow phase gets this update listener, which is built with the bar and
        // the tapped view.
        up.addUpdateListener(new RateBarAnimatorUpdateListener(RateBar.this, view));

        ObjectAnimator down = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(SCALE_X, 1F),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1F));
        down.setDuration(200);

        AnimatorSet upDown = new AnimatorSet();
        upDown.playSequentially(up, down);
        return upDown;
    }

    private AnimatorSet createIconSwapAnimator(final ImageView view, int iconId, final int color) {
        ObjectAnimator swapInOut = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(SCALE_X, 0.2F),
                PropertyValuesHolder.ofFloat(SCALE_Y, 0.2F),
                PropertyValuesHolder.ofFloat(ALPHA, 0F)
        );
        // The icon and tint change when the shrink-and-fade ends, while the view is transparent,
        // so the swap is hidden until reveal restores scale and alpha.
        swapInOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                view.setColorFilter(color);
                view.setImageResource(iconId);
            }
        });
        swapInOut.setDuration(200);

        ObjectAnimator reveal = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(SCALE_X, 1F),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1F),
                PropertyValuesHolder.ofFloat(ALPHA, 1F));
        reveal.setDuration(300);

        AnimatorSet swapInOutReveal = new AnimatorSet();
        swapInOutReveal.playSequentially(swapInOut, reveal);
        return swapInOutReveal;
    }

    private void initViews() {
        final int padding = getResources().getDimensionPixelSize(DimenRes.button_close_padding);
        activeColors = new int[ratingColors.length];
        for (int i = 0; i < ratingColors.length; ++i) {
            activeColors[i] = ContextCompat.getColor(getContext(), ratingColors[i]);
        }
        // The inactive color uses the same resource as the low rating color.
        inactiveColor = ContextCompat.getColor(getContext(), ColorRes.rating_low);
        final int size = getResources().getDimensionPixelSize(DimenRes.button_minimum_size);
        // Each icon gets a square layout of the minimum button size and weight 1, so the five
        // icons share the row width.
        for (int i = 0; i < iconIds.length; ++i) {
            final AppCompatImageView view = new AppCompatImageView(getContext());
            view.setImageResource(iconIds[i]);
            view.setColorFilter(activeColors[i]);
            view.setOnClickListener(clickListener);
            view.setPadding(padding, padding, padding, padding);

            final LayoutParams layoutParams = new LayoutParams(size, size);
            layoutParams.weight = 1.0f;
            addView(view, layoutParams);
        }
    }

    /**
     * Skips the given view and tints every other child between its own active color and the
     * inactive color by the animated fraction. Example: at 0.5, each is halfway between the two
     * colors.
     */
    private void updateColorFilters(ImageView view, ValueAnimator valueAnimator) {
        final float v = valueAnimator.getAnimatedFraction();
        for (int i = 0, l = getChildCount(); i < l; ++i) {
            final ImageView imageView = (ImageView) getChildAt(i);
            if (imageView == view) continue;
            imageView.setColorFilter(
                    ((Integer) colorEvaluator.evaluate(v, activeColors[i], inactiveColor)).intValue());
        }
    }

    private void animateRating(final int i) {
        final ImageView v = (ImageView) getChildAt(i);
        AnimatorSet pulse = createPulseAnimator(v);
        AnimatorSet rating = createRatingAnimator(i);

        // Assigned before start, so the click listener's null check ignores taps for the whole
        // animation.
        runningAnimator = new AnimatorSet();
        runningAnimator.playSequentially(pulse, rating);
        runningAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onRatingStarted(i);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The rating is set only here, so getRating returns -1 until the animation
                // finishes.
                runningAnimator = null;
                RateBar.this.rating = i;
                if (listener != null) {
                    listener.onRatingEnded(i);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // On cancel the icons jump to their final stars and scale and alpha are reset, so
                // the bar still looks rated. Android then also calls onAnimationEnd, which records
                // the rating and notifies the listener.
                RateBar.this.setIcons(i);
                for (int w = 0, l = getChildCount(); w < l; ++w) {
                    final ImageView view = (ImageView) getChildAt(w);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    view.setAlpha(1f);
                }
            }
        });
        runningAnimator.start();
    }

    private void setIcons(int rating) {
        // -1 restores the unrated look, with each rate icon in its own color.
        if (rating == -1) {
            for (int i = 0, l = getChildCount(); i < l; ++i) {
                final ImageView view = (ImageView) getChildAt(i);
                view.setImageResource(iconIds[i]);
                view.setColorFilter(activeColors[i]);
            }
        } else {
            for (int i = 0, l = getChildCount(); i < l; ++i) {
                final ImageView view = (ImageView) getChildAt(i);
                view.setImageResource(i <= rating ? DrawableRes.icon_star_filled : DrawableRes.icon_star_outline);
                view.setColorFilter(i <= rating ? activeColors[rating] : inactiveColor);
            }
        }
    }

    public int getRating() {
        return rating;
    }

    public void cancelAnimation() {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // The cast assumes the parcelable came from this class's onSaveInstanceState.
        RatingSavedState state = (RatingSavedState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        rating = state.rating;
        // The icons are redrawn directly to the saved rating, with no animation, and a restored -1
        // shows the unrated icons.
        setIcons(rating);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();
        RatingSavedState state = new RatingSavedState(parcelable);
        state.rating = rating;
        return state;
    }

    public void setOnRateChangedListener(OnRateChangedListener listener) {
        this.listener = listener;
    }

    public interface OnRateChangedListener {
        void onRatingStarted(int rating);

        void onRatingEnded(int rating);
    }

    static class RatingSavedState extends BaseSavedState {
        public static final Creator<RatingSavedState> CREATOR = new Creator<RatingSavedState>() {
            @Override
            public RatingSavedState createFromParcel(Parcel parcel) {
                return new RatingSavedState(parcel);
            }

            @Override
            public RatingSavedState[] newArray(int size) {
                return new RatingSavedState[size];
            }
        };
        /**
         * Written after the superclass state in writeToParcel and read back in the same order by
         * the parcel constructor.
         */
        int rating;

        private RatingSavedState(Parcel parcel) {
            super(parcel);
            rating = parcel.readInt();
        }

        RatingSavedState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(rating);
        }
    }
}
