/*
 * Draws a circular progress spinner over a button background and animates it into either a
 * percentage result or a growing logo. Each animatable value is a private field exposed through a
 * static Property, and the ObjectAnimators change the picture only by writing those fields and
 * letting onDraw read them. startSpinning runs an endless rotation. showResult then runs one of
 * two result sequences, each of which cancels the spinner at a set point. cancelAnimations stops
 * both animators, and detaching from the window calls it.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.FloatProperty;
import android.util.IntProperty;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.opera.max.global.R;
import com.opera.max.util.TextUtil;

public class SplashProgressView extends View {
    /**
     * Every property setter below stores the value and then calls postInvalidateOnAnimation. Each
     * animator frame therefore also schedules onDraw. Without that call, a new value would not
     * show until something else redrew the view.
     */
    public static final Property<SplashProgressView, Float> arcSweepAngleProperty = new FloatProperty<SplashProgressView>("arcSweepAngle") {
        @Override
        public Float get(SplashProgressView object) {
            return object.sweepAngle;
        }

        @Override
        public void setValue(SplashProgressView object, float value) {
            object.sweepAngle = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Float> arcStartAngleProperty = new FloatProperty<SplashProgressView>("arcStartAngle") {
        @Override
        public Float get(SplashProgressView object) {
            return object.startAngle;
        }

        @Override
        public void setValue(SplashProgressView object, float value) {
            object.startAngle = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Integer> alphaMaskProperty = new IntProperty<SplashProgressView>("alphaMask") {
        @Override
        public Integer get(SplashProgressView object) {
            return object.alpha;
        }

        @Override
        public void setValue(SplashProgressView object, int value) {
            object.alpha = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Float> percentProperty = new FloatProperty<SplashProgressView>("percent") {
        @Override
        public Float get(SplashProgressView object) {
            return object.percent;
        }

        @Override
        public void setValue(SplashProgressView object, float value) {
            object.percent = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Integer> textAlphaProperty = new IntProperty<SplashProgressView>("textAlpha") {
        @Override
        public Integer get(SplashProgressView object) {
            return object.textAlpha;
        }

        @Override
        public void setValue(SplashProgressView object, int value) {
            object.textAlpha = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Float> shiftProperty = new FloatProperty<SplashProgressView>("shift") {
        @Override
        public Float get(SplashProgressView object) {
            return object.shiftOffset;
        }

        @Override
        public void setValue(SplashProgressView object, float value) {
            object.shiftOffset = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Float> bgSizeProperty = new FloatProperty<SplashProgressView>("bgSize") {
        @Override
        public Float get(SplashProgressView object) {
            return object.bgSize;
        }

        @Override
        public void setValue(SplashProgressView object, float value) {
            object.bgSize = value;
            object.postInvalidateOnAnimation();
        }
    };
    public static final Property<SplashProgressView, Float> logoSizeProperty = new FloatProperty<SplashProgressView>("logoSize") {
        @Override
        public Float get(SplashProgressView object) {
            return object.logoSize;
        }

        @Override
        public void setValue(SplashProgressView object, float value) {
            object.logoSize = value;
            object.postInvalidateOnAnimation();
        }
    };
    /**
     * The button's intrinsic size is the size this view asks for in onMeasure. The drawable is
     * then stretched to the full view on every draw.
     */
    private Drawable buttonDrawable;
    private Drawable logoDrawable;
    /**
     * Built in initResources from the amount-saved string, with its "%1$s" placeholder removed,
     * then trimmed and upper-cased. It is drawn as a label under the percentage.
     */
    private String savedText;

    private float density;
    private Paint arcPaint;
    private Paint textPaint;
    private Paint circlePaint;
    private Animator spinnerAnimator;
    private Animator resultAnimator;

    /**
     * The alpha byte of these colors acts as a ceiling, and withAlpha lowers it to the animated
     * alpha. The track therefore never becomes more opaque than its own 0x77.
     */
    private int sweepColor = 0xffffffff;
    private int trackColor = 0x77aaaaaa;
    /**
     * arcRect is reused by drawArc and drawCircle within one frame. drawCircle runs after
     * drawSpinner, so overwriting it there is harmless.
     */
    private RectF bounds = new RectF();
    private RectF arcRect = new RectF();
    private Rect textBounds = new Rect();

    private float sweepAngle = 120; // degrees
    private float startAngle = 0; // degrees
    private int alpha = 255;


    /**
     * These start at zero, and each draw step checks for a value above zero. Until the result
     * animators raise them, only the button and the arc are drawn.
     */
    private float percent;
    private int textAlpha;
    private float shiftOffset;
    private float bgSize;
    private float logoSize;

    public SplashProgressView(Context context) {
        super(context);
        initResources();
    }

    public SplashProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public SplashProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SplashProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initResources();
    }

    /**
     * Every constructor calls this method. All pixel sizes are dp values multiplied by density,
     * for example a 3dp stroke at density 2 is 6px.
     */
    private void initResources() {
        density = getResources().getDisplayMetrics().density;
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.facebook_blue));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(16 * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        buttonDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_webview_button);
        logoDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_fb_white_48);

        savedText = getResources().getString(R.string.v2_amount_saved).replace("%1$s", "").trim().toUpperCase();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
            resolveSize(buttonDrawable.getIntrinsicWidth(), widthMeasureSpec),
            resolveSize(buttonDrawable.getIntrinsicHeight(), heightMeasureSpec));
    }

    /**
     * Both animators are cancelled first. Without that, a repeated call would leave the previous
     * infinite spinner writing startAngle alongside the new one.
     */
    public void startSpinning() {
        cancelAnimations();
        spinnerAnimator = getRotatingArcAnimation();
        spinnerAnimator.start();
    }

    private Animator getRotatingArcAnimation() {
        // One full turn every 900 ms, repeated forever. The linear interpolator keeps the speed
        // constant, so the joins between repeats do not show.
        Animator animator = ObjectAnimator.ofFloat(this, arcStartAngleProperty, 0f, 360f);
        animator.setDuration(900);
        ((ObjectAnimator) animator).setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // Resetting on start clears any leftover logo, circle or text from an earlier result when
        // spinning begins again.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                resetState();
            }
        });
        return animator;
    }

    /**
     * Only sets fields and does not invalidate, so the change appears at the next draw.
     */
    public void resetState() {
        startAngle = 0;
        sweepAngle = 120;
        percent = 0;
        bgSize = 0;
        logoSize = 0;
        shiftOffset = 0;
        alpha = 0xff;
        textAlpha = 0;
    }

    /**
     * finalValue is treated as a fraction of the circle, since the sweep becomes 360 times it.
     * Example: 0.1 takes the no-savings logo path, while 0.25 counts up to 0.25 and sweeps 90
     * degrees. The spinner is not cancelled here; it keeps rotating until the chosen sequence
     * stops it. The listener goes on the whole set, so its end callback follows the last child.
     */
    public void showResult(float finalValue, Animator.AnimatorListener listener) {
        if (resultAnimator != null) {
            resultAnimator.cancel();
        }

        if (finalValue <= 0.1f) {
            resultAnimator = getNoSavingsAnimation();
        } else {
            resultAnimator = createResultAnimation(finalValue);
        }
        resultAnimator.addListener(listener);
        resultAnimator.start();
    }


    public void cancelAnimations() {
        if (resultAnimator != null) {
            resultAnimator.cancel();
        }
        if (spinnerAnimator != null) {
            spinnerAnimator.cancel();
        }
    }

    /**
     * The set's 1000 ms delay plus the logo's own 1000 ms delay means the logo starts growing 2 s
     * after showResult. It grows for 800 ms, and then the arc fades for 500 ms.
     */
    private Animator getNoSavingsAnimation() {
        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(1000);
        set.playSequentially(getShowLogoAnimation(), getFadeArcAnimation());
        return set;
    }


    private Animator createResultAnimation(float finalValue) {
        AnimatorSet set = new AnimatorSet();
        Animator countAnimation = createPercentAnimation(finalValue);
        Animator fadeTrackAnimation = getSettleArcAnimation();
        Animator sweepAnimation = createSweepAnimation(finalValue);
        Animator showBgAnimation = getBgAnimation();
        Animator shiftTextAnimation = getShiftAnimation();
        Animator fadeTextAnimation = getTextFadeAnimation();

        // Timeline after the 500 ms start delay: the percent counts for 2500 ms. Then the settle
        // and the sweep run together for 600 ms. Then the background, shift and label fade run
        // together for 500 ms. That makes 4100 ms in total.
        set.playSequentially(countAnimation, fadeTrackAnimation, showBgAnimation);
        set.playTogether(fadeTrackAnimation, sweepAnimation);
        set.playTogether(showBgAnimation, shiftTextAnimation, fadeTextAnimation);
        set.setStartDelay(500);
        return set;
    }

    private Animator getShowLogoAnimation() {
        // The overshoot interpolator makes the logo briefly larger than its intrinsic width before
        // it settles at that width.
        Animator animator = ObjectAnimator.ofFloat(this, logoSizeProperty, 0, logoDrawable.getIntrinsicWidth());
        animator.setDuration(800);
        animator.setStartDelay(1000);
        animator.setInterpolator(new OvershootInterpolator());
        return animator;
    }

    private Animator getFadeArcAnimation() {
        // Fades the arc's alpha from 255 to 0. Because withAlpha caps the alpha, the track stays
        // at its own lower alpha until the fade falls below it.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, alphaMaskProperty, 0xff, 0);
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The spinner is cancelled only at the end of the fade, so the arc keeps rotating
                // while it fades out.
                if (spinnerAnimator != null) {
                    spinnerAnimator.cancel();
                }
            }
        });
        return animator;
    }


    private Animator createPercentAnimation(float finalValue) {
        Animator animator = ObjectAnimator.ofFloat(this, percentProperty, 0, finalValue);
        animator.setDuration(2500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    private Animator getSettleArcAnimation() {
        // With one value, the animator starts from whatever startAngle holds when it starts and
        // ends at 0. The spinner must be cancelled in onAnimationStart, or it would keep
        // overwriting startAngle during the settle.
        Animator settleArcAnimation = ObjectAnimator.ofFloat(this, arcStartAngleProperty, 0);
        settleArcAnimation.setDuration(600);
        settleArcAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (spinnerAnimator != null) {
                    spinnerAnimator.cancel();
                }
            }
        });
        return settleArcAnimation;
    }


    private Animator createSweepAnimation(float finalValue) {
        // Animates from the current sweep, 120 after resetState, to 360 times finalValue. Example:
        // 0.5 gives 180 degrees, and 1 gives a full circle.
        Animator sweepAnimation = ObjectAnimator.ofFloat(this, arcSweepAngleProperty, 360f * finalValue);
        sweepAnimation.setDuration(600);
        return sweepAnimation;
    }

    private Animator getBgAnimation() {
        // The filled circle's diameter grows from 32dp to 128dp, which is larger than the 72dp
        // arc.
        Animator animator = ObjectAnimator.ofFloat(this, bgSizeProperty, 32 * density, 128 * density);
        animator.setDuration(500);
        return animator;
    }

    private Animator getShiftAnimation() {
        // Shift values are in dp, because drawAmountText multiplies them by density. The
        // percentage rises by the full shift and the label by half of it.
        Animator animator = ObjectAnimator.ofFloat(this, shiftProperty, 0, 10);
        animator.setDuration(500);
        return animator;
    }

    private Animator getTextFadeAnimation() {
        // The label fades in only to 0xaa, so it stays partly transparent.
        Animator animator = ObjectAnimator.ofInt(this, textAlphaProperty, 0, 0xaa);
        animator.setDuration(500);
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing order sets the layering: background, arc, circle, text, then logo. Once the
        // circle reaches 128dp, it covers the 72dp arc completely.
        buttonDrawable.setBounds(0, 0, getWidth(), getHeight());
        buttonDrawable.draw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        drawSpinner(canvas);
        drawCircle(canvas);
        drawAmountText(canvas);
        drawLogo(canvas);
    }

    private void drawSpinner(Canvas canvas) {
        float sweep = sweepAngle;
        // Subtracting 90 moves Canvas angle 0 from the 3 o'clock position to 12 o'clock, so
        // startAngle 0 points up.
        float start = startAngle - 90;

        float diam = 72 * density;
        drawArc(canvas, diam, start, sweep);
    }

    private void drawArc(Canvas canvas, float diameter, float start, float sweep) {
        // Centres a square of the given diameter in the view. At density 2, a 72dp arc is a 144px
        // square.
        float left = bounds.left + (bounds.width() - diameter) / 2;
        float top = bounds.top + (bounds.height() - diameter) / 2;
        arcRect.set(left, top, left + diameter, top + diameter);

        arcPaint.setColor(withAlpha(trackColor, alpha));
        // The full track ring is drawn first and the sweep is drawn on top of it. Both use the
        // same animated alpha.
        canvas.drawArc(arcRect, 0, 360, false, arcPaint);
        arcPaint.setColor(withAlpha(sweepColor, alpha));
        canvas.drawArc(arcRect, start, sweep, false, arcPaint);
    }


    // Caps the color's own alpha at the given value.
    private int withAlpha(int color, int alpha) {
        // Example: trackColor with alpha 255 keeps its 0x77 alpha, and with alpha 0x40 it drops to
        // 0x40. The RGB bits pass through unchanged.
        return (Math.min(alpha, color >>> 24) << 24) | (color & 0xffffff);
    }

    private void drawAmountText(Canvas canvas) {
        // The no-savings path never sets percent, so on that path no text is drawn.
        if (percent > 0) {
            canvas.save();
            String text = TextUtil.formatPercent(percent);


            // One Paint serves both texts, and the label pass leaves a different alpha, size and
            // typeface on it. So each pass sets all three before measuring.
            textPaint.setAlpha(0xff);
            textPaint.setTextSize(22 * density);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Adding half the glyph height to the centre line centres the measured text bounds
            // vertically. The division is integer division on the bounds height.
            int baseLine = (int) (bounds.centerY() + textBounds.height() / 2);

            // Example: at density 2 and shift 10, the percentage moves up 20px and the label moves
            // up 10px.
            int offset = (int) (shiftOffset * density);
            canvas.drawText(text, bounds.centerX() - textBounds.width() / 2, baseLine - offset, textPaint);

            // The label appears only after the shift animation has begun, which is the final phase
            // of the result sequence.
            if (shiftOffset > 0) {
                String toDraw = savedText;
                textPaint.setAlpha(textAlpha);
                textPaint.setTextSize(14 * density);
                textPaint.setTypeface(Typeface.DEFAULT);

                textPaint.getTextBounds(toDraw, 0, toDraw.length(), textBounds);

                // The label's baseline sits 2dp below the percentage baseline plus the label's own
                // height, minus half the shift.
                canvas.drawText(toDraw, bounds.centerX() - textBounds.width() / 2, baseLine + (2 * density) + textBounds.height() - offset / 2, textPaint);
            }

            canvas.restore();
        }

    }

    private void drawLogo(Canvas canvas) {
        if (logoSize > 0) {
            drawLogoAt(canvas, logoSize);
        }
    }


    private void drawLogoAt(Canvas canvas, float size) {
        canvas.save();
        // Centres a square logo of the given pixel size. The float bounds are cut to whole pixels.
        float logoTop = bounds.top + (bounds.height() - size) / 2;
        float logoLeft = bounds.left + (bounds.width() - size) / 2;
        logoDrawable.setBounds((int) logoLeft, (int) logoTop, (int) (logoLeft + size), (int) (logoTop + size));
        logoDrawable.draw(canvas);
        canvas.restore();
    }

    private void drawCircle(Canvas canvas) {
        // Skipped while bgSize is zero, which it is on the whole no-savings path.
        if (bgSize > 0) {
            float left = bounds.left + (bounds.width() - bgSize) / 2;
            float top = bounds.top + (bounds.height() - bgSize) / 2;

            arcRect.set(left, top, left + bgSize, top + bgSize);

            canvas.drawOval(arcRect, circlePaint);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        // Animations are cancelled before detaching, so they no longer post invalidations to a
        // view that has left the window.
        cancelAnimations();
        super.onDetachedFromWindow();
    }

}
