/*
 * Custom View that draws one vertical piece of a timeline: a line, optionally dotted in its
 * middle, with timeline icons drawn as dots at its top, bottom or center. An immutable
 * SegmentProps built through static factories picks the SegmentType, line style, colour and icon.
 * setProps swaps the props in and asks for a relayout only when the measured size can change,
 * otherwise just a redraw. onMeasure sizes the view from the stroke width and the icon, and onDraw
 * splits the padded height into parts drawn by drawSegment and drawDottedSegment, painting icons
 * last so they cover the line.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import com.opera.max.global.R;

public class TimelineSegment extends View {
    /**
     * Pixel sizes read once in loadDimensions; dotLength and dotGap set the dash pattern, and
     * dotMargin sets how far the top and bottom dots sit inside the padding.
     */
    private int dotGap;
    private int dotLength;
    private int dotMargin;
    private final Paint paint;
    /**
     * Never null: it starts as a solid line of colour 0, which draws nothing because its alpha is
     * 0, and setProps ignores null.
     */
    private SegmentProps props;
    private int strokeWidth;

    public enum LineStyle {
        SOLID,
        DOTTED
    }

    /**
     * Immutable description of what to draw; isSameAs compares all six fields, the icon by
     * identity.
     */
    public static class SegmentProps {
        private final int color;
        private final TimelineStyles.Icon2 dotDrawable;
        private final int dotSize;
        private final LineStyle lineStyle;
        private final int spacing;
        private final SegmentType type;

        private SegmentProps(SegmentType type, TimelineStyles.Icon2 dotDrawable, LineStyle lineStyle, int color, int dotSize, int spacing) {
            this.type = type;
            this.dotDrawable = dotDrawable;
            this.lineStyle = lineStyle;
            this.color = color;
            this.dotSize = dotSize;
            this.spacing = spacing;
        }

        private static TimelineStyles.IconState withDefaultState(TimelineStyles.IconState iconState) {
            return iconState == null ? TimelineStyles.IconState.COMPRESSED : iconState;
        }

        static SegmentProps dotBottom(Context context, TimelineStyles.IconState iconState, int spacing) {
            TimelineStyles.IconState  state = withDefaultState(iconState);
            return new SegmentProps(SegmentType.DOT_BOTTOM, TimelineStyles.getInstance(context).getIcon(state), null, 0, TimelineStyles.getInstance(context).getColor(state), spacing);
        }

        static SegmentProps dotCenter(Context context, TimelineStyles.IconState iconState, int dotSize, int spacing) {
            TimelineStyles.IconState  state = withDefaultState(iconState);
            return new SegmentProps(SegmentType.DOT_CENTER, TimelineStyles.getInstance(context).getIcon(state), null, 0, dotSize, spacing);
        }

        /**
         * A null style becomes SOLID; there is no icon and both sizes are 0, so onMeasure treats
         * this as a bare stroke.
         */
        public static SegmentProps solidLine(LineStyle lineStyle, int color) {
            if (lineStyle == null) {
                lineStyle = LineStyle.SOLID;
            }
            return new SegmentProps(SegmentType.LINE, null, lineStyle, color, 0, 0);
        }

        public static SegmentProps lineParts(LineStyle lineStyle, int dotSize, int color, int spacing) {
            if (lineStyle == null) {
                lineStyle = LineStyle.SOLID;
            }
            return new SegmentProps(SegmentType.LINE_PARTS, null, lineStyle, color, dotSize, spacing);
        }

        /**
         * The only dot factory that sets a line style, used for the stretch between its two dots;
         * a null state falls back to COMPRESSED.
         */
        static SegmentProps dotsTopBottom(Context context, TimelineStyles.IconState iconState, int dotSize, int spacing) {
            TimelineStyles.IconState  state = withDefaultState(iconState);

            return new SegmentProps(SegmentType.DOTS_TOP_BOTTOM,  TimelineStyles.getInstance(context).getIcon(state), LineStyle.SOLID, TimelineStyles.getInstance(context).getColor(state), dotSize, spacing);
        }

        static SegmentProps dotTop(Context context,  TimelineStyles.IconState iconState, int dotSize) {
            TimelineStyles.IconState  state = withDefaultState(iconState);
            return new SegmentProps(SegmentType.DOT_TOP, TimelineStyles.getInstance(context).getIcon(state), null, 0, dotSize, TimelineStyles.getInstance(context).getColor(state));
        }

        /**
         * other must not be null; setProps checks for that before calling.
         */
        public boolean isSameAs(SegmentProps other) {
            return this.type == other.type && this.dotDrawable == other.dotDrawable && this.lineStyle == other.lineStyle && this.color == other.color && this.dotSize == other.dotSize && this.spacing == other.spacing;
        }

        public int getSpacing() {
            return this.spacing;
        }

        int getColor() {
            return this.color;
        }

        LineStyle getLineStyle() {
            return this.lineStyle;
        }

        public TimelineStyles.Icon2 getDotDrawable() {
            return this.dotDrawable;
        }

        public SegmentType getType() {
            return this.type;
        }

        int getDotSize() {
            return this.dotSize;
        }
    }

    /**
     * LINE and LINE_PARTS are measured as bare strokes; the DOT types read the icon's size in
     * onMeasure, so they need a non-null icon.
     */
    public enum SegmentType {
        LINE,
        LINE_PARTS,
        DOTS_TOP_BOTTOM,
        DOT_TOP,
        DOT_BOTTOM,
        DOT_CENTER
    }

    /**
     * paint must exist before loadDimensions configures it, so these two lines must stay in this
     * order.
     */
    public TimelineSegment(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.props = SegmentProps.solidLine(LineStyle.SOLID, 0);
        this.paint = new Paint();
        loadDimensions(context);
    }

    /**
     * Props without an icon draw no dot; the flag tells the icon whether the layout is
     * right-to-left (ViewCompat direction 1).
     */
    private void drawDot(Canvas canvas, float x, float y) {
        TimelineStyles.Icon2 dotIcon = this.props.getDotDrawable();
        if (dotIcon != null) {
            dotIcon.draw(canvas, x, y, ViewCompat.getLayoutDirection(this) == 1);
        }
    }

    /**
     * Draws nothing for an empty or inverted range, a fully transparent colour or a null style. A
     * DOTTED span shorter than three dashes plus two gaps, or with no dash size, is drawn solid.
     */
    private void drawSegment(Canvas canvas, LineStyle lineStyle, int color, float x, float top, float bottom) {
        if (top < bottom && Color.alpha(color) != 0 && lineStyle != null) {
            this.paint.setColor(color);
            switch (lineStyle) {
                case SOLID:
                    canvas.drawLine(x, top, x, bottom, this.paint);
                    return;
                case DOTTED:
                    if (this.dotLength <= 0 || this.dotGap <= 0 || bottom - top < ((float) ((this.dotLength * 3) + (this.dotGap * 2)))) {
                        canvas.drawLine(x, top, x, bottom, this.paint);
                        return;
                    }
                    canvas.drawLine(x, top, x, top + ((float) this.dotLength), this.paint);
                    float dashTop = top + ((float) this.dotLength) + ((float) this.dotGap);
                    // The loop stops once no full dash and gap fit before the final dash, which is
                    // therefore at least dotLength long: with dash 4, gap 4 and span 0-30, dashes
                    // fall at 0-4, 8-12 and 16-20, and the last runs 24-30.
                    float lastDashTop = bottom - ((float) (this.dotLength * 2)) - ((float) this.dotGap);
                    while (dashTop <= lastDashTop) {
                        canvas.drawLine(x, dashTop, x, dashTop + ((float) this.dotLength), this.paint);
                        dashTop += (float) (this.dotLength + this.dotGap);
                    }
                    // The last dash is stretched to reach the bottom end.
                    canvas.drawLine(x, dashTop, x, bottom, this.paint);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Unlike drawSegment it has no minimum length and no stretched end: dashes start at top, or
     * one gap lower when startWithGap is set, and the last may run past bottom. A zero dash size
     * falls through to a solid line.
     */
    private void drawDottedSegment(Canvas canvas, LineStyle lineStyle, int color, float x, float top, float bottom, boolean startWithGap) {
        if (top < bottom && Color.alpha(color) != 0 && lineStyle != null) {
            this.paint.setColor(color);
            switch (lineStyle) {
                case SOLID:
                    canvas.drawLine(x, top, x, bottom, this.paint);
                    return;
                case DOTTED:
                    if (this.dotLength <= 0 || this.dotGap <= 0) {
                        break;
                    }
                    float dashTop = startWithGap ? top + ((float) this.dotGap) : top;
                    while (dashTop < bottom) {
                        canvas.drawLine(x, dashTop, x, dashTop + ((float) this.dotLength), this.paint);
                        dashTop += (float) (this.dotLength + this.dotGap);
                    }
                    return;
                default:
                    return;
            }
            canvas.drawLine(x, top, x, bottom, this.paint);
        }
    }

    /**
     * Stroke width and style are set on the shared paint only here; the draw methods change only
     * its colour.
     */
    private void loadDimensions(Context context) {
        Resources resources = context.getResources();
        this.strokeWidth = resources.getDimensionPixelSize(R.dimen.timeline_segment_stroke_width);
        this.dotMargin = resources.getDimensionPixelOffset(R.dimen.timeline_segment_dot_margin);
        this.dotLength = resources.getDimensionPixelSize(R.dimen.timeline_segment_dot_length);
        this.dotGap = resources.getDimensionPixelSize(R.dimen.timeline_segment_dot_gap);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth((float) this.strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int paddingTop = getPaddingTop();
        // dotTop and dotBottom sit dotMargin inside the padded area; paddingBottom holds the
        // bottom edge of that area, not the padding itself.
        int dotTop = this.dotMargin + paddingTop;
        int paddingBottom = height - getPaddingBottom();
        int dotBottom = paddingBottom - this.dotMargin;
        // Horizontal center of the content area, so the line stays centered even with uneven left
        // and right padding.
        float centerX = ((float) getPaddingLeft()) + (((float) ((width - getPaddingLeft()) - getPaddingRight())) / 2.0f);
        float top = (float) paddingTop;
        float segmentHeight = (float) (paddingBottom - paddingTop);
        float halfHeight = segmentHeight / 2.0f;
        switch (this.props.getType()) {
            case LINE:
                drawSegment(canvas, this.props.getLineStyle(), this.props.getColor(), centerX, top, (float) paddingBottom);
                return;
            case LINE_PARTS:
                // Solid parts at both ends, the configured style in the middle.
                int dashesLength = (this.dotGap + this.dotLength) * 3;
                // The patterned middle is three dash periods long but never more than a third of
                // the height: with height 120, dash 4 and gap 4 it is 24, leaving solid ends of
                // 48; with height 30 it is 10, with ends of 10.
                float partLength = (segmentHeight - Math.min(segmentHeight / 3.0f, (float) dashesLength)) / 2.0f;
                drawSegment(canvas, LineStyle.SOLID, this.props.getDotSize(), centerX, top, top + partLength);
                drawDottedSegment(canvas, this.props.getLineStyle(), this.props.getColor(), centerX, top + partLength, ((float) paddingBottom) - partLength, true);
                drawSegment(canvas, LineStyle.SOLID, this.props.getSpacing(), centerX, ((float) paddingBottom) - partLength, (float) paddingBottom);
                return;
            case DOTS_TOP_BOTTOM:
                drawSegment(canvas, LineStyle.SOLID, this.props.getDotSize(), centerX, top, (float) dotTop);
                drawSegment(canvas, this.props.getLineStyle(), this.props.getColor(), centerX, (float) dotTop, (float) dotBottom);
                drawSegment(canvas, LineStyle.SOLID, this.props.getSpacing(), centerX, (float) dotBottom, (float) paddingBottom);
                // Icons are drawn after the lines so they cover the line at dotTop and dotBottom.
                drawDot(canvas, centerX, (float) dotTop);
                drawDot(canvas, centerX, (float) dotBottom);
                return;
            case DOT_BOTTOM:
                // The line runs from the top down to the icon and on to the bottom edge, and the
                // icon covers the join.
                drawSegment(canvas, LineStyle.SOLID, this.props.getDotSize(), centerX, top, (float) dotBottom);
                drawSegment(canvas, LineStyle.SOLID, this.props.getSpacing(), centerX, (float) dotBottom, (float) paddingBottom);
                drawDot(canvas, centerX, (float) dotBottom);
                return;
            case DOT_TOP:
                drawSegment(canvas, LineStyle.SOLID, this.props.getDotSize(), centerX, top, (float) dotTop);
                drawSegment(canvas, LineStyle.SOLID, this.props.getSpacing(), centerX, (float) dotTop, (float) paddingBottom);
                drawDot(canvas, centerX, (float) dotTop);
                return;
            case DOT_CENTER:
                // The single icon sits at half the padded height and splits the line there.
                drawSegment(canvas, LineStyle.SOLID, this.props.getDotSize(), centerX, top, top + halfHeight);
                drawSegment(canvas, LineStyle.SOLID, this.props.getSpacing(), centerX, top + halfHeight, (float) paddingBottom);
                drawDot(canvas, centerX, top + halfHeight);
                return;
            default:
                return;
        }
    }

    /**
     * Line types ask for the stroke width and no height of their own; dot types ask for the wider
     * of stroke and icon and twice dotMargin, plus the icon height only for DOTS_TOP_BOTTOM.
     * Padding is added, and resolveSizeAndState fits the result to the parent's specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        switch (this.props.getType()) {
            case LINE:
            case LINE_PARTS:
                height = 0;
                width = this.strokeWidth;
                break;
            case DOTS_TOP_BOTTOM:
            case DOT_BOTTOM:
            case DOT_TOP:
            case DOT_CENTER:
                width = Math.max(this.strokeWidth, this.props.getDotDrawable().getWidth());
                height = (this.dotMargin * 2) + (this.props.getType() == SegmentType.DOTS_TOP_BOTTOM ? this.props.getDotDrawable().getHeight() : 0);
                break;
            default:
                width = 0;
                height = 0;
                break;
        }
        setMeasuredDimension(View.resolveSizeAndState(getPaddingLeft() + width + getPaddingRight(), widthMeasureSpec, 0), View.resolveSizeAndState(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec, 0));
    }

    /**
     * Ignores null and equal props. Measured size depends only on the type and, for dot types, the
     * icon, so a same-type change that keeps the icon, or any line-type change, only needs
     * invalidate; any other change calls requestLayout to remeasure.
     */
    public void setProps(SegmentProps segmentProps) {
        boolean needsLayout;
        if (segmentProps != null && !this.props.isSameAs(segmentProps)) {
            if (this.props.getType() == segmentProps.getType() && (segmentProps.getType() == SegmentType.LINE || segmentProps.getType() == SegmentType.LINE_PARTS || this.props.getDotDrawable() == segmentProps.getDotDrawable())) {
                needsLayout = false;
            } else {
                needsLayout = true;
            }
            this.props = segmentProps;
            if (needsLayout) {
                requestLayout();
            } else {
                invalidate();
            }
        }
    }
}
