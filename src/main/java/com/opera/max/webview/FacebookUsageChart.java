/*
 * Draws a ring chart: a full circle in the used color, an arc in the saved color whose sweep
 * matches the savings ratio and starts at the top, and the ratio as percent text in the middle.
 * Colors and text size start from resource defaults, which XML attributes can override.
 * onSizeChanged fits a square ring and its stroke width to the view. setSavingsRatio updates the
 * text and its measured bounds and asks for a redraw.
 */
package com.opera.max.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.ui.StringUtils;
import com.opera.max.global.R;

public class FacebookUsageChart extends View {
    /**
     * The bounds stay empty until onSizeChanged sets them, and onDraw draws nothing while they are
     * empty.
     */
    private RectF arcBounds = new RectF();
    private Rect textBounds = new Rect();
    private float ratio;
    private String ratioText = "";
    private Paint savedPaint;
    private Paint usedPaint;
    private Paint textPaint;

    public FacebookUsageChart(Context context) {
        super(context);
        readAttributes(null);
    }

    public FacebookUsageChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public FacebookUsageChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @TargetApi(21)
    public FacebookUsageChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    /**
     * The defaults are set first, and a null attrs keeps them. Stroke widths are not set here but
     * in onSizeChanged.
     */
    private void readAttributes(AttributeSet attrs) {

        int savedColor = ContextCompat.getColor(getContext(), R.color.v2_facebook_navy_blue);
        savedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        savedPaint.setStyle(Paint.Style.STROKE);

        int usedColor = ContextCompat.getColor(getContext(), R.color.v2_facebook_savings_light_blue);
        usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        usedPaint.setStyle(Paint.Style.STROKE);

        int textColor = ContextCompat.getColor(getContext(), R.color.v2_facebook_navy_blue);
        float textSize = dpToPx(14);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FacebookUsageChart, 0, 0);
            try {
                // If a read throws UnsupportedOperationException, the values read before it are
                // kept and the rest keep their defaults; the array is recycled in every case.
                savedColor = a.getColor(R.styleable.FacebookUsageChart_savedColor, savedColor);
                usedColor = a.getColor(R.styleable.FacebookUsageChart_usedColor, usedColor);
                textColor = a.getColor(R.styleable.FacebookUsageChart_textColor, textColor);
                textSize = a.getDimension(R.styleable.FacebookUsageChart_textSize, textSize);
            } catch (UnsupportedOperationException ignored) {
            } finally {
                a.recycle();
            }
        }

        savedPaint.setColor(savedColor);
        usedPaint.setColor(usedColor);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    /**
     * The conversion uses the scaled-pixel unit, so the result follows the user's font scale as
     * well as the screen density.
     */
    private float dpToPx(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getContext().getResources().getDisplayMetrics());
    }

    public float getSavingsRatio() {
        return ratio;
    }

    public void setSavingsRatio(float savingsRatio) {
        String text = StringUtils.formatPercent(savingsRatio);
        // A change is detected by the formatted text, not the raw ratio, so a ratio that formats
        // to the same percent leaves ratio unchanged and skips the redraw.
        if (!StringUtils.equals(ratioText, text)) {
            ratioText = text;
            // The text bounds are measured once here and reused by every onDraw.
            textPaint.getTextBounds(ratioText, 0, ratioText.length(), textBounds);
            ratio = savingsRatio;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (arcBounds.height() > 0 && arcBounds.width() > 0) {
            // A ratio of 0.3 gives a sweep of 108 degrees. With 0 degrees at three o'clock and
            // angles going clockwise, 270 is the top.
            float stop = ratio * 360f;

            canvas.drawArc(arcBounds, 0, 360, false, usedPaint);
            if (ViewCompat.getLayoutDirection(this) == LAYOUT_DIRECTION_RTL) {
                // In RTL the arc starts at 270 - 108 = 162 and sweeps 108 degrees back to the top,
                // so it appears to grow counter-clockwise.
                canvas.drawArc(arcBounds, 270f - stop, stop, false, savedPaint);
            } else {
                canvas.drawArc(arcBounds, 270f, stop, false, savedPaint);
            }
            // The text is centered horizontally, and its baseline sits half the text height below
            // the center; the width and height are halved as ints.
            canvas.drawText(ratioText, arcBounds.centerX() - textBounds.width() / 2,
                    arcBounds.centerY() + textBounds.height() / 2,
                    textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The side is the smaller of the content width and height, which keeps the ring circular.
        float size = Math.min(w - (getPaddingLeft() + getPaddingRight()),
                h - (getPaddingTop() + getPaddingBottom()));
        // The stroke is 1/20 of the side. For size 200 the stroke is 10 and the bounds are
        // 10..190 past the padding, so the centered stroke stays inside. If padding leaves no
        // room, the stroke is ≤
        // 0 and the bounds stay unchanged.
        float strokeSize = size / 20f;
        if (strokeSize > 0) {
            savedPaint.setStrokeWidth(strokeSize);
            usedPaint.setStrokeWidth(strokeSize);

            arcBounds.set(strokeSize, strokeSize,
                    size - strokeSize, size - strokeSize);
            // The square is anchored at the top-left padding corner, not centered in any leftover
            // space.
            arcBounds.offset(getPaddingLeft(), getPaddingTop());

        }
    }
}
