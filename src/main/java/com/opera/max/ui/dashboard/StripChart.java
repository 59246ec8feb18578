/*
 * Draws one horizontal bar split into coloured strips whose widths are proportional to their
 * values, with fixed-width gaps between strips that have a value. setStrips creates one segment
 * per colour, and setStripValue sets values and invalidates only on a change. onSizeChanged
 * computes the padded drawing bounds, and onDraw lays the strips out left to right, or right to
 * left in RTL layouts. Strips with a zero value take no space and get no gap.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.opera.max.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

import com.opera.max.global.R;

public class StripChart extends View {

    /**
     * Order follows the colours array given to setStrips, and setStripValue indexes into this
     * order.
     */
    private final List<StripSegment> segments = new ArrayList<StripSegment>();

    private final Rect bounds = new Rect();

    /**
     * Loaded from resources in init. gapTransparent caches whether the gap colour has zero alpha,
     * so onDraw can skip painting gaps while they still take space.
     */
    private int gapWidth;
    private boolean gapTransparent = true;
    private final Paint gapPaint = new Paint();

    private static class StripSegment {
        private float value;
        private final Paint paint = new Paint();
        private final boolean transparent;

        public StripSegment(int color) {
            setupPaint(paint);
            paint.setColor(color);
            // The alpha byte is bits 24–31 of an ARGB int. For example, 0x00FF0000 gives 0, so the
            // strip keeps its width but is never painted.
            transparent = ((color >> 24) & 0xff) == 0;
        }

        public Paint getPaint() {
            return paint;
        }

        public float getValue() {
            return value;
        }

        public boolean isTransparent() {
            return transparent;
        }

        /**
         * Returns true only when the value actually changes, which lets setStripValue skip a
         * needless invalidate.
         */
        public boolean updateValue(float value) {
            if (this.value != value) {
                this.value = value;
                return true;
            }
            return false;
        }
    }

    public StripChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        gapWidth = resources.getDimensionPixelSize(R.dimen.v2_bar_chart_gap_width);

        gapPaint.setStyle(Style.FILL);
        gapPaint.setColor(Color.TRANSPARENT);
    }

    private static void setupPaint(Paint paint) {
        paint.setStyle(Style.FILL);
    }

    public void setStrips(int[] colors) {
        clearStrips();

        // The old strips are already cleared, so an empty array leaves the chart with no strips
        // and onDraw draws nothing.
        Preconditions.checkArgument(colors.length > 0);
        if (colors.length > 0) {
            for (int color : colors) {
                segments.add(new StripSegment(color));
            }
        }
    }

    public boolean hasNoStrips() {
        return segments.isEmpty();
    }

    public void clearStrips() {
        segments.clear();
        invalidate();
    }

    public void setStripValue(int index, float value) {
        // An out-of-range index is ignored and a negative value is clamped to 0, after the
        // precondition checks.
        Preconditions.checkArgument(index >= 0 && index < segments.size());
        if (!(index >= 0 && index < segments.size()))
            return;

        Preconditions.checkArgument(value >= 0);
        if (value < 0)
            value = 0;

        if (segments.get(index).updateValue(value)) {
            invalidate();
        }
    }

    public int getStripCount() {
        return segments.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (segments.isEmpty())
            return;

        // bounds stays empty until onSizeChanged gives the view a positive padded area.
        if (bounds.isEmpty())
            return;

        // Only positive values count toward the total and toward the number of gaps.
        float totalValue = 0;
        int validValues = 0;
        for (StripSegment segment : segments) {
            float value = segment.getValue();
            if (value > 0) {
                totalValue += value;
                validValues++;
            }
        }

        // We don't need a gap after the last strip
        int gapCount = validValues;
        if (gapCount > 0)
            gapCount--;

        // Example: a width of 100, gapWidth 4 and three positive strips give 2 gaps, which leaves
        // 92 px to share.
        int maxBarWidth = bounds.width() - gapCount * gapWidth;
        if (totalValue <= 0 || maxBarWidth <= 0)
            return;

        int iterateStart;
        int iterateEnd;
        int iterateStep;
        // In RTL the segments are walked in reverse, so the first segment lands on the right edge.
        if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            iterateStart = segments.size() - 1;
            iterateEnd = -1;
            iterateStep = -1;
        } else {
            iterateStart = 0;
            iterateEnd = segments.size();
            iterateStep = 1;
        }

        // loc is the running sum of values, and right is the cumulative pixel end without gaps.
        // left is bounds.left plus the gaps so far. With values 1, 1, 2 and 92 px, rights are 23,
        // 46, 92, and strips span 0–23, 27–50 and 54–100.
        float loc = 0;
        float prevLoc = 0;
        int left = bounds.left;
        for (int i = iterateStart; i != iterateEnd; i += iterateStep) {
            StripSegment segment = segments.get(i);
            float value = segment.getValue();
            if (value <= 0)
                continue;

            loc += value;
            int right = (int) (maxBarWidth * loc / totalValue);

            // Draw the gap in the left of the strip
            if (!gapTransparent && left > bounds.left) {
                canvas.drawRect(left + prevLoc - gapWidth, bounds.top, left + prevLoc, bounds.bottom, gapPaint);
            }

            // Draw the strip
            if (!segment.isTransparent())
                canvas.drawRect(left + prevLoc, bounds.top, left + right, bounds.bottom, segment.getPaint());

            // A gap is added after every positive strip, but the value left after the last one is
            // never used.
            left += gapWidth;
            prevLoc = right;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.left = getPaddingLeft();
        bounds.top = getPaddingTop();
        // The max calls keep right ≥ left and bottom ≥ top, so padding larger than the view gives
        // an empty rect instead of an inverted one.
        bounds.right = Math.max(w - getPaddingRight(), bounds.left);
        bounds.bottom = Math.max(h - getPaddingBottom(), bounds.top);
    }

    public void setGapColor(int color) {
        // A redraw is requested only when the colour switches between transparent and
        // non-transparent. Other colour changes show at the next draw.
        if (gapPaint.getColor() != color) {
            gapPaint.setColor(color);
            boolean transparent = ((color >> 24) & 0xff) == 0;
            if (gapTransparent != transparent) {
                gapTransparent = transparent;
                invalidate();
            }
        }

    }

    public void setGapWidth(int gapWidth) {
        // Negative widths are rejected, and an unchanged width skips the invalidate.
        Preconditions.checkArgument(gapWidth >= 0);
        if (gapWidth < 0)
            return;

        if (gapWidth != this.gapWidth) {
            this.gapWidth = gapWidth;
            invalidate();
        }
    }

}
