/*
 * Draws a white ring and then a check or clock hands, all from a single progress value.
 * setProgress clamps the value and redraws, and animateCheck drives it from 0 to 1 through the
 * "progress" property. onDraw fits the drawing into the smaller side of the padded content area.
 */
package com.opera.max.ui.v2.boost.components;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mark at the top of the boost result: a circle that draws itself, then a check (or the hands
 * of a clock) inside it. Progress runs from 0 (nothing drawn) to 1 (all drawn).
 */
public class Checkmark extends View {

    public enum Style {
        Check,
        Clock
    }

    /**
     * Milliseconds for the whole mark, ring and inner part together.
     */
    private static final long CHECK_DURATION = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private Style style = Style.Check;
    private float progress;

    public Checkmark(Context context) {
        this(context, null);
    }

    public Checkmark(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void setStyle(Style style) {
        this.style = style;
        invalidate();
    }

    public void setProgress(float progress) {
        // Out-of-range values are clamped, so 1.3 draws as 1 and -0.2 draws nothing.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /** Draws the mark from nothing; the listener hears when it is complete. */
    public void animateCheck(Animator.AnimatorListener listener) {
        // The animator finds setProgress and getProgress by the property name "progress", so
        // renaming them stops the animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
        animator.setDuration(CHECK_DURATION);
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mark stays square within the padded area; when that area is empty, nothing is drawn.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0 || progress <= 0)
            return;
        // For a content size of 160, the stroke is 10 and the radius below is 70, so the ring's
        // stroke lies inside the view.
        float stroke = size / 16f;
        paint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = size / 2f - stroke;
        bounds.set(cx - r, cy - r, cx + r, cy + r);

        // The circle takes the first half of the progress, the mark inside the second.
        canvas.drawArc(bounds, -90, 360 * Math.min(1f, progress * 2), false, paint);
        // inner maps the second half of progress onto 0..1; for example, progress 0.75 gives inner
        // 0.5, and below 0.5 the ring is still growing and inner is 0.
        float inner = Math.max(0f, progress * 2 - 1);
        if (inner <= 0)
            return;
        if (style == Style.Clock) {
            // The hands grow from the centre, up to 0.6 r straight up and 0.45 r to the right.
            canvas.drawLine(cx, cy, cx, cy - r * 0.6f * inner, paint);
            canvas.drawLine(cx, cy, cx + r * 0.45f * inner, cy, paint);
        } else {
            float x0 = cx - r * 0.45f, y0 = cy;
            float x1 = cx - r * 0.1f, y1 = cy + r * 0.35f;
            float x2 = cx + r * 0.5f, y2 = cy - r * 0.35f;
            // The short stroke of the check takes the first 40% of inner and the long stroke the
            // rest. For example, inner 0.7 gives t 0.5, so the long stroke is half drawn.
            if (inner < 0.4f) {
                float t = inner / 0.4f;
                canvas.drawLine(x0, y0, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, paint);
            } else {
                float t = (inner - 0.4f) / 0.6f;
                canvas.drawLine(x0, y0, x1, y1, paint);
                canvas.drawLine(x1, y1, x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, paint);
            }
        }
    }
}
