/*
 * Draws an animated circular progress ring with an icon in its centre and a text label below it,
 * stepping through exactly three icon/label pairs. setContent supplies the pairs and must come
 * before measuring or animating, because both onMeasure and the animation builder read the arrays.
 * getProgressAnimation builds and caches one sequential animator whose steps drive the angle and
 * shift fields through the four static Property objects. Each Property setter posts an invalidate,
 * and onDraw paints the arc, the icon and the label from those fields.
 */
package com.opera.max.ui.grace;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.opera.max.ui.v2.custom.AnimatedFloatProperty;

import java.util.ArrayList;
import java.util.List;
import app.resources.ColorRes;

public class ResultProgressView extends View {

    private final static int strokeColorRes = ColorRes.progressStroke;
    private final Paint arcPaint;
    private final Paint textPaint;

    /**
     * Filled by drawArcSweep on every frame, and reused so that drawing allocates no arrays.
     */
    private final int[] gradientColors = new int[3];
    private final float[] gradientPositions = new float[3];

    /**
     * Screen density, read once in initPaints; every dp size in this class is multiplied by it.
     */
    private float density;

    /**
     * Step durations in milliseconds; setDurations changes them, but only an animation built
     * afterwards uses the new values.
     */
    private long stepDuration = 1400L;
    private long finalDuration = 800L;

    /**
     * Cached by getProgressAnimation and cleared by setContent, so new content gets a fresh
     * animation.
     */
    private Animator progressAnimation;

    private final RectF arcBounds = new RectF();
    private final Rect textBounds = new Rect();

    private Drawable[] icons;
    private String[] labels;

    private int textMaxWidth;
    private int textMaxHeight;

    private Drawable iconDrawable;
    /**
     * Arc angles in degrees, where 0 is the top of the circle; the arc covers startAngle..endAngle
     * clockwise.
     */
    private float startAngle = 0.0f;
    private float endAngle = 0.0f;
    private String label;
    private boolean gradientEnabled = true;

    /**
     * Vertical offsets as fractions of the item's own height: 0 is in place, textShift 1 pushes
     * the label a full height down, and iconShift -1 lifts the icon a full height up.
     */
    private float textShift = 0.0f;
    private float iconShift = 0.0f;

    public ResultProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        initPaints();
    }

    private float getCircleX() {
        return getWidth() / 2.0f;
    }

    private float getCircleY() {
        // Centre of the area left above the label row and its 16dp gap, so the circle and label
        // together fill the measured height.
        return (getHeight() - textMaxHeight - 16 * density) / 2.0f;
    }

    private Animator getHideLogoAnimation() {
        // Slides the icon up out of its clip rectangle; the caller sets the duration and delay.
        return ObjectAnimator.ofFloat(this, iconShiftProperty, 0f, -1f);
    }

    private Animator getHideTextAnimation() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, textShiftProperty, 0f, 1f);
        anim.setDuration(300L);
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    /**
     * Each of the three steps plays its arc sweep together with the incoming icon and label. The
     * first and third steps grow the arc clockwise, and the second shrinks it from its start.
     * Non-final steps also add hide animations delayed by stepDuration - 400, so with 1400ms they
     * start at 1000ms and end together with the arc. Only the final step uses finalDuration and
     * draws without a gradient. The steps then play one after another.
     */
    private Animator createProgressAnimation() {
        List<Animator> animatorList = new ArrayList<>();

        for (int i = 0; i < icons.length; i++) {
            boolean isFinal = (i == icons.length - 1);

            Animator arcAnim = createArcAnimation(i % 2 == 0, !isFinal);
            arcAnim.setDuration(isFinal ? finalDuration : stepDuration);

            Animator iconAnim = createIconAnimation(icons[i]);
            iconAnim.setDuration(400L);

            Animator labelAnim = createLabelAnimation(labels[i]);
            labelAnim.setDuration(400L);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(arcAnim, iconAnim, labelAnim);

            if (!isFinal) {
                Animator hideIcon = getHideLogoAnimation();
                hideIcon.setDuration(400L);
                hideIcon.setStartDelay(stepDuration - 400L);

                Animator hideText = getHideTextAnimation();
                hideText.setDuration(400L);
                hideText.setStartDelay(stepDuration - 400L);

                animatorSet.playTogether(arcAnim, hideIcon, hideText);
            }
            animatorList.add(animatorSet);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorList);
        return animatorSet;
    }

    private void drawArcs(Canvas canvas) {
        // Subtracting 90 moves angle 0 from Canvas's 3 o'clock position to 12 o'clock.
        drawArcSweep(canvas, startAngle - 90, endAngle - 90);
    }

    private void drawArcSweep(Canvas canvas, float arcStartAngle, float arcEndAngle) {
        float angle = arcEndAngle - arcStartAngle;
        float r = 80 * density;
        // The arc is laid out in a local box of radius 80dp at the origin, then moved into place
        // by a canvas translation.
        arcBounds.set(0, 0, 2 * r, 2 * r);

        if (gradientEnabled) {
            // Gradient stops are fractions of a full turn that follow the current sweep. For a
            // 180° arc they are 0, 0.25 and 0.5, so the faded middle colour always sits halfway
            // along the drawn arc.
            gradientPositions[0] = 0.0f;
            gradientPositions[1] = 0.5f * (angle / 360);
            gradientPositions[2] = angle / 360;

            SweepGradient sweepGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(), gradientColors, gradientPositions);
            arcPaint.setShader(sweepGradient);
        } else {
            arcPaint.setShader(null);
        }

        float x = getCircleX() - r;
        float y = getCircleY() - r;
        canvas.save();
        canvas.translate(x, y);
        // Rotating the canvas to the start angle lines up the gradient's 0 position with the arc's
        // start, so the arc is drawn from 0.
        canvas.rotate(arcStartAngle, arcBounds.centerX(), arcBounds.centerY());
        canvas.drawArc(arcBounds, 0, angle, false, arcPaint);
        canvas.restore();
    }

    private void drawIcon(Canvas canvas) {
        Drawable icon = iconDrawable;
        if (icon != null) {
            int x = (int)(getCircleX() - icon.getBounds().width()/2.0f);
            int y = (int)(getCircleY() -  icon.getBounds().height()/2.0f);
            canvas.save();
            canvas.translate(x, y);
            // Clipping to the icon's bounds before the shift makes the icon disappear as it
            // slides, instead of moving over the ring.
            canvas.clipRect(icon.getBounds());
            canvas.translate(0, iconShift * icon.getBounds().height());
            icon.draw(canvas);
            canvas.restore();
        }
    }

    private void drawLabel(Canvas canvas) {
        String label = this.label;
        if (label != null) {
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            int x = (int)(getCircleX() - textBounds.width()/2.0f);
            // Baseline placement: circle centre, plus the 80dp radius, 1dp and the 16dp gap, minus
            // textBounds.top. Because top is negative, this puts the top of the text right below
            // the gap.
            int y = (int)(getCircleY() + 80*density + 1*density + 16*density - textBounds.top);
            canvas.save();
            canvas.translate(x, y);
            canvas.clipRect(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);
            canvas.translate(0, textShift * textBounds.height());
            canvas.drawText(label, 0, 0, textPaint);
            canvas.restore();
        }
    }

    /**
     * Exactly one angle is animated from 0 to 360. In the clockwise case the start is pinned at 0
     * and the end grows, giving a sweep from 0 to 360. In the other case the end is pinned at 360
     * and the start rises, so the arc shrinks away from the top. The pin and the gradient flag are
     * set in onAnimationStart, so they take effect when that step begins rather than when it is
     * built.
     */
    private Animator createArcAnimation(boolean startClockwise, final boolean gradient) {
        if (startClockwise) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, arcEndAngleProperty, 0f, 360f);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    startAngle = 0.0f;
                    gradientEnabled = gradient;
                }
            });
            return anim;
        }
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, arcStartAngleProperty, 0f, 360f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                endAngle = 360.0f;
                gradientEnabled = gradient;
            }
        });
        return anim;
    }

    private Animator createIconAnimation(final Drawable drawable) {
        // The drawable is swapped in only when this step starts, so earlier steps keep their own
        // icon.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, iconShiftProperty, -1f, 0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                iconDrawable = drawable;
                DrawableCompat.setLayoutDirection(iconDrawable, getLayoutDirection());
            }
        });
        return anim;
    }

    private Animator createLabelAnimation(final String text) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, textShiftProperty, 1f, 0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                label = text;
            }
        });
        return anim;
    }

    private void initPaints() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        int strokeColor = ContextCompat.getColor(getContext(), strokeColorRes);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(strokeColor);

        textPaint.setColor(ContextCompat.getColor(getContext(), ColorRes.progressLabel));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm));
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        gradientColors[0] = strokeColor;
        // ANDing with 0x77ffffff keeps the RGB bits and limits the alpha byte. A fully opaque
        // colour with alpha 0xFF becomes 0x77, giving the gradient its translucent midpoint.
        gradientColors[1] = strokeColor & 0x77ffffff;
        gradientColors[2] = strokeColor;
    }

    public Animator getProgressAnimation() {
        // Built lazily, because building needs icons and labels from setContent.
        if (progressAnimation == null) {
            progressAnimation = createProgressAnimation();
        }
        return progressAnimation;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (progressAnimation != null) {
            // Stops the sequence so its listeners and property setters no longer change this view
            // after it leaves the window.
            progressAnimation.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawArcs(canvas);
        drawIcon(canvas);
        drawLabel(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float circleSize = 160 * density;
        // The diameter of 160dp (twice the 80dp radius) plus the 3dp stroke width.
        circleSize += 3 * density;
        computeTextMaxSize();
        // Wide enough for the ring or the widest label, whichever is larger; resolveSize then
        // applies the parent's constraints.
        float desiredWidth = Math.max(circleSize, textMaxWidth);
        float desiredHeight = circleSize + 16 * density + textMaxHeight;

        desiredWidth = View.resolveSize((int)desiredWidth, widthMeasureSpec);
        desiredHeight = View.resolveSize((int)desiredHeight, heightMeasureSpec);

        setMeasuredDimension((int)desiredWidth, (int)desiredHeight);
    }

    /**
     * Measures all labels, not just the visible one, so the layout does not jump as labels change.
     * The labels array must be set before this runs.
     */
    void computeTextMaxSize() {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            maxWidth = Math.max(maxWidth, textBounds.width());
            maxHeight = Math.max(maxHeight, textBounds.height());
        }

        textMaxWidth = maxWidth;
        textMaxHeight = maxHeight;
    }

    public void setDurations(long stepDurationMillis, long finalDurationMillis) {
        stepDuration = stepDurationMillis;
        finalDuration = finalDurationMillis;
    }

    public void setContent(Drawable[] icons, String[] labels) {
        // Both arrays must be non-null with exactly three entries, one per animation step;
        // anything else throws IllegalArgumentException.
        if (icons == null || icons.length != 3 || labels == null || labels.length != 3) {
            throw new IllegalArgumentException();
        }
        this.icons = icons;
        this.labels = labels;

        progressAnimation = null;
    }

    public static final Property arcStartAngleProperty = new AnimatedFloatProperty("arcStartAngle") {
        @Override
        public void setValue(Object object, float value) {
            setStartAngle((ResultProgressView) object, value);
        }

        public Float getStartAngle(ResultProgressView object) {
            return object.startAngle;
        }

        public void setStartAngle(ResultProgressView object, float value) {
            object.startAngle = value;
            object.postInvalidateOnAnimation();
        }

        @Override
        public Float get(Object object) {
            return getStartAngle((ResultProgressView) object);
        }
    };

    public static final Property arcEndAngleProperty = new AnimatedFloatProperty("arcEndAngle") {
        @Override
        public void setValue(Object object, float value) {
            setEndAngle((ResultProgressView) object, value);
        }

        public Float getEndAngle(ResultProgressView object) {
            return object.endAngle;
        }

        public void setEndAngle(ResultProgressView object, float value) {
            object.endAngle = value;
            object.postInvalidateOnAnimation();
        }

        @Override
        public Float get(Object object) {
            return getEndAngle((ResultProgressView) object);
        }
    };

    public static final Property textShiftProperty = new AnimatedFloatProperty("textShift") {
        @Override
        public void setValue(Object object, float value) {
            setTextShift((ResultProgressView) object, value);
        }

        public Float getTextShift(ResultProgressView object) {
            return object.textShift;
        }

        public void setTextShift(ResultProgressView object, float value) {
            object.textShift = value;
            object.postInvalidateOnAnimation();
        }

        @Override
        public Float get(Object object) {
            return getTextShift((ResultProgressView) object);
        }
    };

    public static final Property iconShiftProperty = new AnimatedFloatProperty("iconShift") {
        @Override
        public void setValue(Object object, float value) {
            setIconShift((ResultProgressView) object, value);
        }

        public Float getIconShift(ResultProgressView object) {
            return object.iconShift;
        }

        public void setIconShift(ResultProgressView object, float value) {
            object.iconShift = value;
            object.postInvalidateOnAnimation();
        }

        @Override
        public Float get(Object object) {
            return getIconShift((ResultProgressView) object);
        }
    };
}
