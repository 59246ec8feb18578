/*
 * Draws a diagonal ribbon band with centred text across the view's corner. onDraw turns the canvas
 * 45 degrees around the top-left corner in LTR, or -45 degrees around the bottom-left corner in
 * RTL. It then draws the band just above the rotated x-axis, width times sqrt(2) long, which is
 * the diagonal of a square view. setText measures the text into textBounds, and onDraw uses that
 * measurement for the band's height and the text's centring. The constructor reads styled
 * attributes, with density-based defaults.
 */
package com.opera.max.ui.v2.custom;

import app.resources.ColorRes;
import app.resources.Styleable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class RibbonView extends View {
    /**
     * Filled by setText and read on every draw, so measuring happens only when the text changes.
     */
    private final Rect textBounds = new Rect();
    private final Paint textPaint;
    private final Paint ribbonPaint;
    private final int ribbonInset;
    private final int textOffset;

    private String text;

    public RibbonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RibbonView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RibbonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        float density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.RibbonView,
                defStyleAttr, defStyleRes);

        String text = a.getString(Styleable.RibbonView_text);
        int textColor = a.getColor(Styleable.RibbonView_textColor, androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.ribbonText));
        // Defaults are 14, 2 and 3 dp. At density 2 that gives a 28 px text size, a 4 px inset and
        // a 6 px offset.
        int textSize = a.getDimensionPixelSize(Styleable.RibbonView_textSize, (int) (14 * density));
        ribbonInset = a.getDimensionPixelSize(Styleable.RibbonView_ribbonInset, (int) (2 * density));
        textOffset = a.getDimensionPixelSize(Styleable.RibbonView_textOffset, (int) (3 * density));
        int ribbonColor = a.getColor(Styleable.RibbonView_ribbonColor, androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.ribbonBackground));

        a.recycle();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        ribbonPaint = new Paint();
        ribbonPaint.setColor(ribbonColor);

        // Called only after textPaint is configured, because measuring depends on its size and
        // typeface.
        setText(text);
    }

    /**
     * Invalidates so both colours show on the next frame.
     */
    public void setColors(int ribbonColor, int textColor) {
        ribbonPaint.setColor(ribbonColor);
        textPaint.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
            canvas.rotate(45);
        } else {
            // In RTL the origin moves to the bottom-left before the rotation, so the ribbon runs
            // across the opposite corner.
            canvas.translate(0, getHeight());
            canvas.rotate(-45);
        }

        // Draw ribbon
        canvas.drawRect(0, -(textBounds.height() + ribbonInset + textOffset),
                getWidth() * 1.4142135f, 0, ribbonPaint);

        // Draw text
        if (!TextUtils.isEmpty(text)) {
            // Centres the text on the band. For a 100 px wide view the band is about 141 px long,
            // so the text centre lands near x = 70.
            int x = ((int) (getWidth() * 1.4142135f * 0.5f - textBounds.centerX()));

            // The baseline sits textOffset above the band's lower edge. The band extends
            // textBounds.height() plus ribbonInset above the text. For example, text height 20,
            // inset 4 and offset 6 give a band from y = -30 to 0.
            canvas.drawText(text, x, -textOffset, textPaint);
        }

        canvas.restore();
    }

    public void setText(int resId) {
        setText(getContext().getResources().getString(resId));
    }

    public void setText(String text) {
        this.text = text;
        if (TextUtils.isEmpty(text)) {
            // For empty text the bounds take the paint's text size as their height, so the band
            // keeps its usual thickness.
            textBounds.set(0, (int) -textPaint.getTextSize(), 0, 0);
        } else {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        }
        invalidate();
    }
}
