/*
 * Draws a row of outlined circles, one per tab, with a filled circle that slides between them as a
 * pager scrolls. Callers set the tab count first, then report the whole position and the
 * fractional offset through setCurrentItem. Both calls invalidate, so onDraw repaints from those
 * fields. onDraw picks the colours, which are either fixed or blended per tab by a ColorProvider,
 * can fade the indicator out near the last tab, and maps the position to an x coordinate.
 * onMeasure sizes the view to fit every circle plus stroke and padding.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.opera.max.util.InterpolationUtils;

public class CirclePageTabIndicator extends View {

    /**
     * getColor supplies the fill for a tab and getSelectedColor the outline; a selected colour of
     * 0 makes the outline reuse the fill colour.
     */
    public interface ColorProvider {
        int getColor(int tabIndex);

        int getSelectedColor();
    }

    /**
     * Given in dp here; the constructor converts it to pixels before styled attributes may
     * override it.
     */
    private float radius = 5f;
    private float strokeWidth = 1f;

    private int selectedColor = 0xFFFFFFFF;
    /**
     * currentPosition is the whole tab index and positionOffset the fraction in [0,1) toward the
     * next tab; together they place the filled circle.
     */
    private int currentPosition;
    private float positionOffset;

    private int tabCount;

    private boolean centered = false;

    private ColorProvider colorProvider;

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    private boolean fadingOnLastPosition;

    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    public void setFadingOnLastPosition(boolean fadingOnLastPosition) {
        if (fadingOnLastPosition != this.fadingOnLastPosition) {
            this.fadingOnLastPosition = fadingOnLastPosition;
            invalidate();
        }
    }

    /**
     * The position is reset to the first tab because the old one could exceed the new count;
     * negative counts are ignored.
     */
    public void setTabCount(int tabCount) {
        assert (tabCount >= 0);

        if (tabCount >= 0) {
            this.tabCount = tabCount;
            this.currentPosition = 0;
            this.positionOffset = 0f;
            invalidate();
        }
    }

    /**
     * A new position is accepted only if it is in range, its offset is in [0,1) and the offset is
     * zero on the last tab; an empty indicator accepts only (0, 0). Invalid input is dropped
     * silently, and unchanged values skip the redraw.
     */
    public void setCurrentItem(int position, float offset) {
        assert (position >= 0 && (position < tabCount || (tabCount == 0 && position == 0 && offset == 0f)));
        assert (offset >= 0f && offset < 1f);
        assert (position + 1 != tabCount || offset == 0f); // no offset on last

        if ((position >= 0 && (position < tabCount || (tabCount == 0 && position == 0 && offset == 0f))) &&
                (offset >= 0f && offset < 1f) &&
                (position + 1 != tabCount || offset == 0f)) {
            if (this.currentPosition != position || this.positionOffset != offset) {
                this.currentPosition = position;
                this.positionOffset = offset;
                invalidate();
            }
        }
    }

    public int getTabCount() {
        return tabCount;
    }

    public CirclePageTabIndicator(Context context) {
        this(context, null);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Without this, onDraw would not be called for this view.
        setWillNotDraw(false);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, displayMetrics);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, displayMetrics);

        // The attribute values override the converted dp defaults, so the conversion must come
        // first, and the paints are set up afterwards so they get the final stroke width.
        final TypedArray array = context.obtainStyledAttributes(attrs, com.opera.max.global.R.styleable.CirclePageTabIndicator);
        try {
            this.selectedColor = array.getColor(2, this.selectedColor);
            this.strokeWidth = array.getDimension(4, this.strokeWidth);
            this.radius = array.getDimension(3, this.radius);
            this.fadingOnLastPosition = array.getBoolean(1, this.fadingOnLastPosition);
            this.centered = array.getBoolean(0, this.centered);
        } finally {
            array.recycle();
        }

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(strokeWidth);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One tab or none draws nothing, since there is nowhere to move.
        if (tabCount <= 1) {
            // Nothing to show
            return;
        }

        int fillColor = selectedColor;
        int strokeColor = selectedColor;
        if (colorProvider != null) {
            // At rest or on the last tab the fill is the current tab's colour; mid-swipe the
            // current and next tabs' colours are blended by the offset.
            if (positionOffset == 0 || (currentPosition + 1) == tabCount) {
                fillColor = colorProvider.getColor(currentPosition);
            } else {
                int current = colorProvider.getColor(currentPosition);
                int next = colorProvider.getColor(currentPosition + 1);

                fillColor = InterpolationUtils.blendColors(positionOffset, current, next);
            }

            strokeColor = colorProvider.getSelectedColor();
        }

        // setColor replaces the alpha too, so a fade applied in an earlier frame does not carry
        // over.
        fillPaint.setColor(fillColor);
        // A stroke colour of 0 falls back to the fill colour.
        strokePaint.setColor(strokeColor != 0 ? strokeColor : fillColor);

        float currentPos = currentPosition;

        if (fadingOnLastPosition) {

            int fadePosition = currentPosition;
            float fadeOffset = positionOffset;

            // In RTL the tab order is mirrored. At rest, 5 tabs at position 1 give fadePosition 3
            // and offset 0. Mid-swipe, position 1 with offset 0.3 gives fadePosition 2 and
            // fadeOffset 0.7.
            if (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
                // Reversed order on RTL
                if (fadePosition != (tabCount - 1) && positionOffset != 0) {
                    // Jump by 2
                    fadePosition = (tabCount - fadePosition) - 2;
                    fadeOffset = 1f - positionOffset;
                } else {
                    fadePosition = (tabCount - fadePosition) - 1;
                    fadeOffset = 0;
                }
            }

            // On the last tab the indicator is hidden. From the second-to-last tab the fade runs
            // at twice the offset: an offset of 0.25 becomes 0.5 in the lerp, and 0.5 or more
            // clamps to 1, the fully faded end.
            if (fadePosition == (tabCount - 1)) {
                // Fade fully out
                fillPaint.setAlpha(0);
                strokePaint.setAlpha(0);
            } else if (fadePosition >= (tabCount - 2)) {

                float fadingPositionOffset = fadeOffset * 2f;

                if (fadingPositionOffset > 1)
                    fadingPositionOffset = 1;

                int alpha = InterpolationUtils.lerp(fadingPositionOffset, 255, 0);
                fillPaint.setAlpha(alpha);
                strokePaint.setAlpha(alpha);
            }

            // With fading on, the position is not mirrored for RTL, even if centered is set.
            currentPos += positionOffset;

        } else if (centered && ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
            // The filled circle is mirrored: 5 tabs at position 1 with offset 0.3 give 5 - 1 - 1 -
            // 0.3 = 2.7.
            currentPos = tabCount - currentPosition - 1f - positionOffset;
        } else {
            currentPos += positionOffset;
        }


        // We always draw progressing to the right
        final float strokeOffset = radius * 4f;

        // Width from the left edge of the first circle to the right edge of the last: radius 10
        // with 5 tabs gives 40*4 + 20 = 180, which startX then centres.
        final float totalWidth = ((tabCount == 1) ? 0 : strokeOffset * (tabCount - 1)) + (radius * 2);
        final float startX = (getWidth() - totalWidth) / 2f;
        float currentX = startX;
        // y is the top of the circles, so y + radius is the vertical centre.
        final float y = (getHeight() / 2f) - radius;

        for (int i = 0; i < tabCount; i++) {
            canvas.drawCircle(currentX + radius, y + radius, radius, strokePaint);
            currentX += strokeOffset;
        }

        // Drawn after the outlines so it covers them; a fractional currentPos places it between
        // two circles.
        canvas.drawCircle(startX + currentPos * strokeOffset + radius, y + radius, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Height fits one circle plus stroke on both sides. Width spans every centre plus radius
        // and stroke at each end: radius 10, stroke 2 and 3 tabs give 2+10+80+10+2 = 104 before
        // padding. With no tabs the default measurement applies.
        if (tabCount > 0) {

            // Measure the total size
            int minHeight = getPaddingTop() + getPaddingBottom() + (int) ((radius + strokeWidth) * 2f);
            int measuredHeight = resolveSizeAndState(minHeight, heightMeasureSpec, 0);

            final float strokeOffset = radius * 4f;

            final float all = strokeWidth + radius + (strokeOffset * (tabCount - 1f)) + radius + strokeWidth;

            int minWidth = getPaddingLeft() + getPaddingRight() + (int) all;
            int measureWidth = resolveSizeAndState(minWidth, widthMeasureSpec, 0);

            setMeasuredDimension(measureWidth, measuredHeight);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
