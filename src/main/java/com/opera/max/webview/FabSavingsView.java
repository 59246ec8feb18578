/*
 * Draws a round button face: a filled ring, a faint track circle, a white progress arc, and either
 * an icon or a percentage label. One ValueAnimator drives all of it. setSavings chooses between an
 * endlessly repeating linear spin when no valid ratio is given and a one-shot decelerating reveal
 * when one is. The update listener only posts a redraw, so onDraw reads the current animated
 * fraction. displayedRatio, savingsRatio, rotation and lastFraction are shared between setSavings
 * and drawProgress, so each new run starts from the angle and arc length already on screen.
 */
package com.opera.max.webview;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.opera.max.util.TextUtil;
import com.opera.max.global.R;

public class FabSavingsView extends View {
    private RectF bounds = new RectF();
    private Paint progressPaint;
    private Paint ringPaint;
    private Paint textPaint;
    private float density;
    /**
     * Start angle of the arc in degrees at fraction zero; setSavings folds the finished part of a
     * turn into it so restarting the animator does not make the arc jump.
     */
    private float rotation;
    /**
     * Fraction seen by the previous draw; a value lower than this tells drawProgress the animator
     * has repeated or restarted.
     */
    private float lastFraction;
    /**
     * Arc ratio at the start of the current run; the drawn ratio interpolates from here towards
     * savingsRatio.
     */
    private float displayedRatio;
    private float savingsRatio;
    private ValueAnimator animator;
    private boolean hasSavings = false;
    private Drawable icon;
    private String savingsText;
    private final float defaultRatio = 0.4f;
    /**
     * Scratch rectangles reused on every draw pass so onDraw allocates nothing.
     */
    private RectF arcBounds = new RectF();
    private Rect textBounds = new Rect();

    public FabSavingsView(Context context) {
        super(context);
        initPaints();
    }

    public FabSavingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FabSavingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(21)
    public FabSavingsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Shared by all constructors; sizes are given in dp and scaled by density, so the 3dp stroke
     * is 9px at density 3.
     */
    private void initPaints() {
        Resources res = getResources();
        density = res.getDisplayMetrics().density;

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3.0f * density);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(ContextCompat.getColor(getContext(), R.color.sky_blue));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16.0f * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_max_white_border_24);

        // Duration, repeat count and interpolator are set anew by each setSavings call, so no
        // animation runs until one is made.
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewCompat.postInvalidateOnAnimation(FabSavingsView.this);
            }
        });
        displayedRatio = defaultRatio;
    }

    public void resetSavings() {
        setSavings(-1.0f);
    }

    public void setSavings(float ratio) {
        // The negated range test also sends NaN, which fails both comparisons, to the spinning
        // branch; resetSavings uses -1 for the same result.
        if (!(ratio >= 0.f && ratio <= 1.f)) {
            hasSavings = false;

            // The arc eases from the last target to the default 0.4 over the first turn; once the
            // animator repeats, drawProgress snaps displayedRatio to the default, so later turns
            // keep a fixed length.
            displayedRatio = savingsRatio;
            savingsRatio = defaultRatio;

            // Adds the part of a turn already shown, e.g. rotation 90 at fraction 0.5 gives (90 +
            // 180) % 360 = 270, the start angle currently drawn.
            rotation = (rotation + animator.getAnimatedFraction() * 360.0f) % 360.0f;

            // end() jumps the fraction to its final value, so the fraction must be read before
            // this call.
            animator.end();
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();

            // Without this reset, a stale value such as 0.7 followed by a first frame at 0.01
            // would look like a wrap and snap the arc to its target.
            lastFraction = 0.0f;
        } else {
            hasSavings = true;

            // The arc moves from the ratio currently shown to the new target.
            displayedRatio = displayedRatio + (savingsRatio - displayedRatio) * animator.getAnimatedFraction();
            // The start computed just above still used the old target: e.g. start 0.2, old target
            // 0.6 and fraction 0.5 give a new start of 0.4.
            savingsRatio = ratio;
            savingsText = TextUtil.formatPercent(savingsRatio);
            // Measured once per value so drawSavingsText can centre the text without measuring on
            // every frame.
            textPaint.getTextBounds(savingsText, 0, savingsText.length(), textBounds);

            rotation = (rotation + animator.getAnimatedFraction() * 360.0f) % 360.0f;

            animator.end();
            animator.setDuration(1000);
            // A single pass: the reveal stops at fraction 1, leaving the text at full scale and
            // the icon scaled to nothing.
            animator.setRepeatCount(0);
            animator.setInterpolator(new DecelerateInterpolator(1));
            animator.start();

            lastFraction = 0.0f;
        }
    }

    public void stopAnimation() {
        animator.end();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom()
        );
        canvas.drawOval(bounds, ringPaint);
        drawProgress(canvas);
        drawIcon(canvas);
        drawSavingsText(canvas);
    }

    /**
     * The arc length interpolates from displayedRatio to savingsRatio, while its start angle
     * advances one full turn per animator run.
     */
    private void drawProgress(Canvas canvas) {
        // A restarted animation means the previous target has been reached
        if (animator.getAnimatedFraction() < lastFraction) {
            displayedRatio = savingsRatio;
        }
        lastFraction = animator.getAnimatedFraction();

        final float strokeWidth = 4.0f * density;
        arcBounds.set(bounds);
        // A 4dp inset is more than half the 3dp stroke, so the arc stays inside the filled ring.
        arcBounds.inset(strokeWidth, strokeWidth);
        // Alpha 0x40 makes the track roughly quarter-opaque white; the arc on top uses opaque
        // white (-1).
        progressPaint.setColor(0x40FFFFFF);
        canvas.drawArc(arcBounds, 0.0f, 360.0f, false, progressPaint);

        // E.g. displayedRatio 0.4, savingsRatio 0.25 and fraction 0.5 give a ratio of 0.325, which
        // is a 117 degree sweep.
        float ratio = displayedRatio + (savingsRatio - displayedRatio) * lastFraction;
        float startAngle = rotation + lastFraction * 360.0f;
        float sweep = ratio * 360.0f;
        progressPaint.setColor(-1);
        canvas.drawArc(arcBounds, startAngle, sweep, false, progressPaint);
    }

    /**
     * With savings shown, the icon shrinks and fades towards the centre as the reveal runs, e.g.
     * fraction 0.25 gives scale 0.75 and alpha 191.
     */
    private void drawIcon(Canvas canvas) {
        canvas.save();
        final float strokeWidth = 16.0f * density;
        arcBounds.set(bounds);
        arcBounds.inset(strokeWidth, strokeWidth);
        if (hasSavings) {
            float f = 1.0f - animator.getAnimatedFraction();
            canvas.scale(f, f, arcBounds.centerX(), arcBounds.centerY());
            icon.setAlpha((int)(f * 255));
        } else {
            // The drawable keeps the alpha set in earlier passes, so it must be restored while
            // spinning.
            icon.setAlpha(255);
        }
        icon.setBounds(
                (int)arcBounds.left,
                (int)arcBounds.top,
                (int)arcBounds.right,
                (int)arcBounds.bottom
        );
        icon.draw(canvas);
        canvas.restore();
    }

    /**
     * The text grows from the centre as the icon shrinks; it is drawn only after a valid ratio has
     * set savingsText and its measured bounds.
     */
    private void drawSavingsText(Canvas canvas) {
        if (hasSavings) {
            canvas.save();
            float f = animator.getAnimatedFraction();
            canvas.scale(f, f, bounds.centerX(), bounds.centerY());
            // The baseline sits half the text height below the centre so the glyphs appear
            // vertically centred.
            canvas.drawText(
                    savingsText,
                    bounds.centerX() - textBounds.width()/2,
                    bounds.centerY() + textBounds.height()/2,
                    textPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the spin only when no ratio is set, so a view re-attached after showing savings
        // keeps its value.
        if (!hasSavings) {
            resetSavings();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer posts redraws for a detached view.
        animator.end();
        super.onDetachedFromWindow();
    }
}
