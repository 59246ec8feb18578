/*
 * Draws a ring chart split into coloured arcs, one per slice, each sweeping its share of the sum
 * of slice values clockwise from twelve o'clock. Callers call setSlices first, to create the
 * slices and the colour used when every value is zero, and then setSliceValue for each index. A
 * value change only invalidates the view, and onDraw recomputes every angle from the current
 * values. onSizeChanged fits a centred square inside the padding. A thin wire in the card
 * background colour is drawn over the arcs to separate neighbouring slices.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import java.util.ArrayList;
import java.util.List;

public class PieChart extends View {

    private final List<PieChartSlice> slices = new ArrayList<>();
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    /**
     * outerBounds is innerBounds shrunk by half the stroke width, so a stroke of strokeWidth
     * centred on it reaches exactly to the edge of innerBounds, which is the largest centred
     * square inside the padding.
     */
    private final RectF outerBounds = new RectF();
    private final RectF innerBounds = new RectF();

    private int strokeWidth;
    private int wireWidth;

    private int backgroundColor;
    private int pressedBackgroundColor;
    private boolean pressed;

    public PieChart(Context context) {
        super(context);
        init(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        // strokeWidth must be loaded before setupPaint below, which copies it into the fill paint.
        strokeWidth = resources.getDimensionPixelSize(R.dimen.v2_width_summary_view_pie_stroke);
        wireWidth = resources.getDimensionPixelSize(R.dimen.v2_width_summary_view_pie_wire);
        backgroundColor = resources.getColor(R.color.v2_card_background_color);
        pressedBackgroundColor = resources.getColor(R.color.v2_card_pressed_background_color);

        setupPaint(fillPaint);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(backgroundColor);
        strokePaint.setStrokeWidth(wireWidth);
    }

    /**
     * Gives a paint the ring style, an antialiased outline of strokeWidth, so the zero-total
     * circle draws as a band rather than a disc.
     */
    final void setupPaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    public final void setSlices(int[] sliceColors, int fillColor) {
        slices.clear();
        // The fill is made transparent and a redraw is requested before the length check, so an
        // empty array leaves no slices and a blank chart.
        fillPaint.setColor(Color.TRANSPARENT);
        invalidate();

        assert (sliceColors.length > 0);
        if (sliceColors.length > 0) {
            fillPaint.setColor(fillColor);
            for (int c : sliceColors) {
                slices.add(new PieChartSlice(this, c));
            }
        }
    }

    public final void setSliceValue(int slice, float value) {
        boolean changed = false;
        assert (slice >= 0 && slice < slices.size());
        if (slice >= 0 && slice < slices.size()) {
            assert (value >= 0);
            // When assertions are off, negative values are clamped to zero and an out-of-range
            // index is ignored.
            if (value < 0) {
                value = 0;
            }

            PieChartSlice s = slices.get(slice);
            if (s.value != value) {
                s.value = value;
                changed = true;
            }

            if (changed) {
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int color;
        if (pressed) {
            color = pressedBackgroundColor;
        } else {
            color = backgroundColor;
        }

        if (color != strokePaint.getColor()) {
            strokePaint.setColor(color);
        }

        if (!slices.isEmpty() && !outerBounds.isEmpty()) {
            float total = 0;
            for (PieChartSlice s : slices)
                total += s.value;

            if (total > 0) {
                float a = 0;
                for (PieChartSlice s : slices) {
                    if (s.value > 0) {
                        // Example: values 1 and 3 give a total of 4, so sweeps of 90 and 270
                        // degrees, with the second starting 90 degrees from the top. Zero slices
                        // are skipped and get no separator.
                        float sweep = 360 * s.value / total;
                        canvas.drawArc(outerBounds, a - 90, sweep, false, s.paint);
                        // The wedge outline on innerBounds draws radial lines at both edges of the
                        // slice in the wire colour, cutting a gap between neighbouring arcs.
                        canvas.drawArc(innerBounds, a - 90, sweep, true, strokePaint);
                        a += sweep;
                    }
                }
            } else {
                // When all values are zero, a full ring is drawn in the fill colour with the wire
                // around its edge.
                canvas.drawCircle(outerBounds.centerX(), outerBounds.centerY(), outerBounds.width() / 2, fillPaint);
                canvas.drawCircle(innerBounds.centerX(), innerBounds.centerY(), innerBounds.width() / 2, strokePaint);
            }
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (pressed) {
            pressed = false;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int xpad = getPaddingLeft() + getPaddingRight();
        int ypad = getPaddingTop() + getPaddingBottom();

        w = Math.max(w - xpad, 0);
        h = Math.max(h - ypad, 0);

        int sz = Math.min(w, h);

        // Example: 120 by 100 with no padding gives sz 100 and innerBounds from (10,0) to
        // (110,100). A stroke width of 20 then puts outerBounds at (20,10) to (100,90).
        innerBounds.left = (w - sz) / 2f + getPaddingLeft();
        innerBounds.top = (h - sz) / 2f + getPaddingTop();
        innerBounds.right = innerBounds.left + sz;
        innerBounds.bottom = innerBounds.top + sz;

        outerBounds.set(innerBounds);
        outerBounds.inset(strokeWidth / 2f, strokeWidth / 2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean wespec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean hespec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        int w = 0;
        int h = 0;
        // With only the height exact, the width becomes that height less the vertical padding,
        // kept at or above the suggested minimum width, plus the horizontal padding. Example:
        // height 100, vertical padding 20 and horizontal padding 10 give a width of 90.
        if (hespec && !wespec) {
            h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            h = Math.max(h, 0);
            h = Math.max(h, getSuggestedMinimumWidth());
            w = h + getPaddingLeft() + getPaddingRight();
            h = 0;
        } else if (wespec && !hespec) {
            w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            w = Math.max(w, 0);
            w = Math.max(w, getSuggestedMinimumHeight());
            h = w + getPaddingTop() + getPaddingBottom();
            w = 0;
        }

        // When neither spec or both specs are exact, w and h stay 0, so each side resolves to its
        // exact size or to 0.
        w = resolveSizeAndState(w, widthMeasureSpec, 0);
        h = resolveSizeAndState(h, heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    public int getSliceCount() {
        return slices.size();
    }
}
