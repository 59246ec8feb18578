/*
 * Draws a round, tinted button inside a shadowed frame and animates it between actions that each
 * carry text or an icon, a normal and a pressed color, and a click listener. setContent picks one
 * of three paths: a plain color fade when only the color changes, a two-step quarter-turn rotation
 * that swaps the content halfway, or an immediate swap. While a transition runs, the target action
 * sits in pendingContent; it moves into content when the transition ends or is cancelled. show,
 * hide and bounce scale the whole frame, and each first calls resetAnimations so that only one
 * animation drives the view at a time.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.opera.max.global.R;
import com.opera.max.util.InterpolationUtils;
import app.ui.StringUtils;

public class FloatingActionButton extends FrameLayout {
    private ShapeDrawable circleDrawable;
    private int radius;
    private int centerX;
    private int centerY;
    private Button button;
    /**
     * Shared by the color fade and the rotation; resetAnimations and the rotation's cancel
     * handlers cancel it through this field.
     */
    private ValueAnimator colorAnimator;
    /**
     * The action whose color and listener are applied; setPressed reads it, so content must be set
     * before the first touch.
     */
    private FabAction content;
    /**
     * Target of a running transition, or null when idle; setCurrentContent clears it whenever
     * content is committed.
     */
    private FabAction pendingContent;
    /**
     * Backing value of the "color" property that ObjectAnimator drives through getColor and
     * setColor by reflection, so those two methods must keep their names and stay public.
     */
    private int color;
    /**
     * The platform's short animation time; rotations use half of it per quarter turn, so the two
     * halves add up to the same length as the color fade.
     */
    private int animDuration;

    /**
     * Each animation frame blends the start and end colors by the elapsed fraction, from 0 (start
     * color) to 1 (end color).
     */
    private final TypeEvaluator<Integer> colorEvaluator = new TypeEvaluator<Integer>() {
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            return InterpolationUtils.blendColors(fraction, startValue, endValue);
        }
    };

    public FloatingActionButton(Context context) {
        super(context);
        // The drawable must exist before init, because init installs it as the button's
        // background.
        circleDrawable = new ShapeDrawable(new OvalShape());
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleDrawable = new ShapeDrawable(new OvalShape());
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circleDrawable = new ShapeDrawable(new OvalShape());
        init(context);
    }

    @SuppressLint("NewApi")
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        circleDrawable = new ShapeDrawable(new OvalShape());
        init(context);
    }

    @SuppressLint("NewApi")
    public void init(Context context) {
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Because the layout is attached to this frame, inflate returns the frame itself, and the
        // button is looked up inside it.
        View layout = layoutInflater.inflate(R.layout.v2_floating_action_button, this, true);
        button = (Button)layout.findViewById(R.id.v2_fab_button);

        // setBackground exists only from API level 16; older levels fall back to
        // setBackgroundDrawable with the same oval.
        if (Build.VERSION.SDK_INT >= 16) {
            button.setBackground(circleDrawable);
        } else {
            button.setBackgroundDrawable(circleDrawable);
        }
        // The shadow is the frame's own background, so it scales with show, hide and bounce but
        // does not rotate with the button.
        setBackgroundResource(R.drawable.v2_fab_shadow);

        // The frame, not the child button, receives clicks; setContent installs each action's
        // listener on this frame.
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Caches the button's circle in this frame's coordinates for the touch test. Example: a
        // button 56 wide at left 4 and top 4 gives radius 28 and center (32, 32).
        radius = button.getWidth() / 2;
        centerX = button.getLeft() + radius;
        centerY = button.getTop() + radius;
    }

    public String getCurrentText() {
        // Returns null when no content has been set or when the current action has empty text, for
        // example an icon-only action.
        return (content != null && content.hasText()) ? content.getText() : null;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // SRC_ATOP paints the color over the oval's own pixels only, so the circle becomes a solid
        // disc of that color.
        circleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Immutable description of one button state. An action carries either text or a nonzero icon
     * resource, never both; iconRes 0 means no icon.
     */
    public static class FabAction {
        private final String text;
        private final int iconRes;
        private final int color;
        private final int pressedColor;
        private final OnClickListener clickListener;

        public FabAction(String text, int color, int pressedColor, OnClickListener clickListener) {
            this.text = text;
            this.iconRes = 0;
            this.color = color;
            this.pressedColor = pressedColor;
            this.clickListener = clickListener;
        }

        public FabAction(int iconRes, int color, int pressedColor, OnClickListener clickListener) {
            this.text = null;
            this.iconRes = iconRes;
            this.color = color;
            this.pressedColor = pressedColor;
            this.clickListener = clickListener;
        }

        public boolean hasText() {
            return !StringUtils.isEmpty(text);
        }

        public String getText() {
            return text;
        }

        /**
         * Compares everything except the click listener, so setContent ignores a new action that
         * differs only in its listener.
         */
        public boolean hasSameAppearance(FabAction other) {
            return other != null
                    && StringUtils.equals(this.text, other.getText())
                    && this.iconRes == other.iconRes
                    && this.color == other.color
                    && this.pressedColor == other.pressedColor;
        }
    }

    public void setContent(FabAction actionContent, boolean animate) {
        // Skips null input and repeats. Against a pending transition it compares with the pending
        // target, and otherwise with the current content, so calling setContent twice with equal
        // actions during a fade starts only one fade.
        if (actionContent == null || (pendingContent != null
                ? pendingContent.hasSameAppearance(actionContent) : isCurrentContent(actionContent)))
            return;

        // Cancels any earlier transition first, so content is committed before the color-only test
        // below compares against it.
        resetAnimations();

        // A change of color alone, with the same text and icon, always fades, even when animate is
        // false. A change of pressedColor alone does not count here and takes one of the other two
        // branches.
        if (isColorOnlyChange(actionContent)) {
            animateColorTo(actionContent);
        } else if (animate) {
            animateRotateTo(actionContent);
        } else {
            // Immediate path: commits the action, then applies its color, listener and text or
            // icon with no animation.
            setCurrentContent(actionContent);
            setColor(content.color);
            setOnClickListener(content.clickListener);
            setButtonContent(content);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Swaps between the action's two colors; this runs on each press change from
        // onInterceptTouchEvent and needs content to be non-null.
        setColor(pressed ? content.pressedColor : content.color);
    }

    // Stops running animations and applies any content that was still being animated in.
    private void resetAnimations() {
        // Cancelling runs each animator's cancel listener, and those listeners commit their target
        // content and restore enabled and rotation.
        if (colorAnimator != null)
            colorAnimator.cancel();

        animate().cancel();
        button.animate().cancel();

        // Resets any rotation left from a rotation that was cut off between its two halves.
        button.setRotation(0);
        // If content is still pending after the cancels, it is applied here so the button never
        // stays half switched.
        if (pendingContent != null) {
            setCurrentContent(pendingContent);
            setColor(content.color);
            setOnClickListener(content.clickListener);
            setButtonContent(content);
        }

        // Only a visible button is snapped back to full size; an invisible one keeps its scale, so
        // a later show still grows it from 0.
        if (getVisibility() == View.VISIBLE) {
            setScaleX(1.0f);
            setScaleY(1.0f);
        }
    }

    private void animateColorTo(final FabAction newContent) {
        // Marks the target as pending so a repeated setContent with the same action is ignored
        // while the fade runs.
        pendingContent = newContent;

        // Animates from the current color to the new one by calling setColor on each frame.
        colorAnimator = ObjectAnimator.ofObject(this, "color", colorEvaluator, color, newContent.color);
        colorAnimator.setDuration(animDuration);
        colorAnimator.setInterpolator(new LinearInterpolator());
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Clicks are disabled while the fade runs and enabled again in both the end and
                // cancel handlers.
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // End and cancel apply the same final state, so a cancelled fade still lands fully
                // on the new action.
                setColor(newContent.color);
                setButtonContent(newContent);
                setOnClickListener(newContent.clickListener);
                setEnabled(true);
                setCurrentContent(newContent);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setColor(newContent.color);
                setButtonContent(newContent);
                setOnClickListener(newContent.clickListener);
                setEnabled(true);
                setCurrentContent(newContent);
            }
        });
        colorAnimator.start();
    }

    // Fades the color while the button turns a quarter, swaps its content, then turns another quarter.
    private void animateRotateTo(final FabAction newContent) {
        final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        pendingContent = newContent;

        // The color fades linearly over the whole duration while each quarter turn takes half of
        // it. Example: with 200 ms, the color fades over 200 ms and each rotation half takes 100
        // ms.
        colorAnimator = ObjectAnimator.ofObject(this, "color", colorEvaluator, color, newContent.color);
        colorAnimator.setDuration(animDuration);
        colorAnimator.setInterpolator(new LinearInterpolator());
        colorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                setColor(newContent.color);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setColor(newContent.color);
            }
        });
        colorAnimator.start();

        final Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Disables the button for the whole rotation; it is enabled again only after the
                // second half finishes or is cancelled.
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // Halfway point: the button is edge-on at 90 degrees, so the content swap happens
                // out of sight.
                setButtonContent(newContent);
                setOnClickListener(newContent.clickListener);
                setEnabled(true);

                // Jumps to -90 degrees so that the next 90-degree turn ends at 0 with the new face
                // upright.
                button.setRotation(-90.0f);
                // This listener replaces the first-half listener on the button's shared property
                // animator; otherwise the first-half end handler would fire again when the second
                // half ends.
                button.animate()
                        .setInterpolator(interpolator)
                        .setDuration(animDuration / 2)
                        .rotationBy(90.0f)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator rotateStartAnimator) {
                                setEnabled(false);
                                button.setRotation(-90.0f);
                            }

                            @Override
                            public void onAnimationRepeat(Animator rotateAnimator) {}

                            @Override
                            public void onAnimationEnd(Animator rotateAnimator) {
                                setEnabled(true);
                                button.setRotation(0.0f);
                                setCurrentContent(newContent);
                            }

                            @Override
                            public void onAnimationCancel(Animator rotateAnimator) {
                                // Cancelling the rotation also stops the color fade, whose own
                                // cancel handler then sets the final color.
                                colorAnimator.cancel();
                                setEnabled(true);
                                button.setRotation(0.0f);
                                setCurrentContent(newContent);
                            }
                        })
                        .start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cut-off first half still applies the whole new action, so no transition is
                // left half done.
                colorAnimator.cancel();
                setButtonContent(newContent);
                setOnClickListener(newContent.clickListener);
                setEnabled(true);
                button.setRotation(0.0f);
                setCurrentContent(newContent);
            }
        };

        // First half: turns the old content 90 degrees with an ease in and out over half the
        // duration.
        button.animate()
                .setInterpolator(interpolator)
                .setDuration(animDuration / 2)
                .rotationBy(90.0f)
                .setListener(listener)
                .start();
    }

    private void setCurrentContent(FabAction content) {
        // Committing content always clears the pending target; the guards in setContent and
        // resetAnimations rely on this.
        this.content = content;
        this.pendingContent = null;
    }

    // Shows the pressed state only when the touch lands inside the round button.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down event is pressed only inside the cached circle. Example: radius 28 at center (32,
        // 32) and a touch at (5, 5) gives 27² + 27² = 1458, which is more than 784, so the corner
        // stays unpressed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float diffX = ev.getX() - centerX;
            float diffY = ev.getY() - centerY;
            boolean within = diffX * diffX + diffY * diffY <= radius * radius;
            setPressed(within);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        // Always claims the gesture, so the child button never receives touches and this frame
        // handles presses and clicks.
        return true;
    }

    public void show() {
        // Scales up to full size with a strong overshoot (tension 3.0). Visibility is set when the
        // animation starts, so a hidden frame grows from the scale that hide left, which is 0.
        resetAnimations();
        animate().setInterpolator(new OvershootInterpolator(3.0f))
                .setDuration(animDuration)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        setEnabled(false);
                        setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        setEnabled(true);
                        setScaleX(1.0f);
                        setScaleY(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .start();
    }

    public void hide() {
        // Already hidden, so there is nothing to do. Only INVISIBLE is checked here, the state
        // that hide itself leaves.
        if (getVisibility() == INVISIBLE)
            return;

        resetAnimations();
        animate().setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(animDuration)
                .scaleX(0.0f)
                .scaleY(0.0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setEnabled(true);
                        // Made invisible after shrinking to 0, which is the state the check at the
                        // top of hide and the visible-only reset in resetAnimations depend on.
                        setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        setEnabled(true);
                        setVisibility(INVISIBLE);
                        setScaleX(0.0f);
                        setScaleY(0.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .start();
    }

    public void bounce() {
        // Bounces only a visible button. Growth to 1.3 over 150 ms is followed by a 350 ms
        // bouncing return to 1.
        if (getVisibility() != VISIBLE)
            return;

        resetAnimations();
        animate().setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The second phase installs its own listener on the shared animator;
                        // otherwise the first phase's end handler would run again and start this
                        // phase in an endless loop.
                        animate().setInterpolator(new BounceInterpolator())
                                .setDuration(350)
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {}

                                    @Override
                                    public void onAnimationEnd(Animator animator) {}

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                        setScaleX(1.0f);
                                        setScaleY(1.0f);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {}
                                })
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        setScaleX(1.0f);
                        setScaleY(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                })
                .start();
    }

    private void setButtonContent(FabAction action) {
        // Clears the text first so that an icon action never shows text left over from a previous
        // text action.
        button.setText("");
        // A nonzero icon wins and removes any text. Otherwise the drawables are cleared and the
        // text, if not empty, is shown.
        if (action.iconRes != 0) {
            androidx.core.widget.TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, getResources().getDrawable(action.iconRes),
                    null, null, null);
        } else {
            androidx.core.widget.TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, null, null, null, null);
            if (!StringUtils.isEmpty(action.getText()))
                button.setText(action.getText());
        }
    }

    private boolean isColorOnlyChange(FabAction newContent) {
        // True only when there is current content and the text and icon match but the normal color
        // differs. pressedColor is not compared.
        return content != null &&
                newContent != null &&
                StringUtils.equals(content.getText(), newContent.getText()) &&
                content.iconRes == newContent.iconRes &&
                content.color != newContent.color;
    }

    public boolean hasDifferentText(FabAction newContent) {
        // False when either side is null, so a first action is never reported as having different
        // text.
        return content != null &&
                newContent != null &&
                !StringUtils.equals(content.getText(), newContent.getText());
    }

    public boolean isCurrentContent(FabAction action) {
        // Identity comes first, so two nulls count as current; otherwise appearance equality
        // decides.
        return content == action ||
                content != null &&
                        action != null &&
                        content.hasSameAppearance(action);
    }
}
