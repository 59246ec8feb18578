/*
 * Measures an ImageView with adjustViewBounds on so that any side its parent does not fix follows
 * the drawable's aspect ratio, but only on platforms below Jelly Bean MR2; newer platforms and
 * unsupported cases use ImageView's own measuring. The setter overrides keep copies of the caps
 * and the flag for onMeasure to read. Limits start from the intrinsic size plus padding and are
 * clamped by computeSize, and the free side is then rederived from the ratio.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
    /**
     * Integer.MAX_VALUE means no cap. Left without initializers so values set through setMaxWidth
     * or setMaxHeight while the super constructor runs are kept.
     */
    int userMaxWidth;
    int userMaxHeight;
    /**
     * Mirrors the value passed to setAdjustViewBounds and, like the caps, has no initializer;
     * false makes onMeasure defer to the default.
     */
    boolean adjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
        // No attribute set arrives on this path, so both caps are opened explicitly.
        userMaxWidth = Integer.MAX_VALUE;
        userMaxHeight = Integer.MAX_VALUE;
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        userMaxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        userMaxHeight = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // From Android Jelly Bean MR2 on, the default measuring is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Quit if there is no image
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Do our magic only if adjustViewBounds="true" is set in the layout
        if (!adjustViewBounds) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Quit if we cannot get a sensible image width/height ratio
        int drawableHeight = drawable.getIntrinsicHeight();
        int drawableWidth = drawable.getIntrinsicWidth();
        if (drawableHeight <= 0 || drawableWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Get padding, so this can be taken into account
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Get measure modes
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // A side may follow the ratio when its mode is AT_MOST or UNSPECIFIED; EXACTLY sides stay
        // as the parent asked.
        boolean scaleWidth = modeWidth != MeasureSpec.EXACTLY;
        boolean scaleHeight = modeHeight != MeasureSpec.EXACTLY;

        // Prepare some information
        float imageRatio = ((float)drawableWidth) / drawableHeight;
        int paddingWidth = paddingLeft + paddingRight;
        int paddingHeight = paddingTop + paddingBottom;
        // For example, a 200x100 drawable with no padding, no caps, width AT_MOST 400 and height
        // EXACTLY 300 gives limits of 200 and 300.
        int limitingWidth = computeSize(drawableWidth + paddingWidth, userMaxWidth, widthMeasureSpec);
        int limitingHeight = computeSize(drawableHeight + paddingHeight, userMaxHeight, heightMeasureSpec);

        // Quit if the padding leaves no room for the image
        if (!(limitingWidth > paddingWidth && limitingHeight > paddingHeight)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float widthPerHeight = (float)(limitingWidth - paddingWidth) / (limitingHeight - paddingHeight);
        double absoluteError = 1e-07;
        // If the content area already has the image ratio within the tolerance, the limits are
        // used unchanged.
        if (Math.abs(widthPerHeight - imageRatio) < absoluteError) {
            setMeasuredDimension(limitingWidth, limitingHeight);
            return;
        }

        // These are the width that shows the image at the limiting height and the height that
        // shows it at the limiting width; in the example, with ratio 2, they are 600 and 100.
        int preferredWidth = sizeFromRatio(imageRatio, limitingHeight, paddingTop, paddingBottom, paddingLeft, paddingRight);
        int preferredHeight = otherSizeFromRatio(imageRatio, limitingWidth, paddingTop, paddingBottom, paddingLeft, paddingRight);

        int measureWidth, measureHeight;

        // In the example only the width is free, and computeSize(600, no cap, AT_MOST 400) gives
        // 400, so the view measures 400x300.
        if (scaleWidth && !scaleHeight) {
            // Scale the width
            measureHeight = limitingHeight;
            measureWidth = computeSize(preferredWidth, userMaxWidth, widthMeasureSpec);
        } else if (!scaleWidth && scaleHeight) {
            // Scale the height
            measureWidth = limitingWidth;
            measureHeight = computeSize(preferredHeight, userMaxHeight, heightMeasureSpec);
        } else if (scaleWidth && scaleHeight) {
            // When both sides are free, the view widens if the derived width fits; otherwise it
            // keeps the limiting width and shrinks the height. For example, a 200x100 drawable
            // with both specs AT_MOST 100 has limits of 100x100, the width of 200 does not fit, so
            // the height becomes 50 and the view 100x50.
            if (preferredWidth <= limitingWidth) {
                // Scale the width
                measureHeight = limitingHeight;
                measureWidth = preferredWidth;
            } else {
                // Scale the height, if it fits
                measureWidth = limitingWidth;
                measureHeight = preferredHeight <= limitingHeight ? preferredHeight : limitingHeight;
            }
        } else {
            // Both width and height have specific values defined, can't help you with anything.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    /**
     * EXACTLY takes the spec size and ignores the cap, AT_MOST takes the smallest of size, spec
     * size and cap, and UNSPECIFIED applies only the cap.
     */
    private int computeSize(int size, int userMaxSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int limit = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                size = limit;
                break;
            case MeasureSpec.AT_MOST:
                size = Math.min(size, limit);
                size = Math.min(size, userMaxSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                size = Math.min(size, userMaxSize);
                break;
        }

        return size;
    }

    private int sizeFromRatio(float widthPerHeight, int height, int paddingTop, int paddingBottom,
                              int paddingLeft, int paddingRight) {
        // The scaled content width is truncated before padding is added, so ratio 1.5 and a
        // content height of 7 give 10.
        return (int)(widthPerHeight * (height - paddingTop - paddingBottom)) + paddingLeft + paddingRight;
    }

    private int otherSizeFromRatio(float widthPerHeight, int width, int paddingTop, int paddingBottom,
                              int paddingLeft, int paddingRight) {
        // The ratio is positive here because onMeasure returns earlier for non-positive intrinsic
        // sizes.
        return (int)((width - paddingLeft - paddingRight) / widthPerHeight) + paddingTop + paddingBottom;
    }
}
