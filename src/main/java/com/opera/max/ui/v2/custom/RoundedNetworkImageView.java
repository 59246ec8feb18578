/*
 * Draws network-loaded images with rounded corners. Each new drawable is handed to a
 * RoundedImageView.RoundedImageHelper, which draws it in onDraw, and normal drawing is used when
 * the helper declines.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class RoundedNetworkImageView extends AdsNetworkImageView {

    private final RoundedImageView.RoundedImageHelper imageHelper = new RoundedImageView.RoundedImageHelper();

    public RoundedNetworkImageView(Context context) {
        super(context);
        initFromAttributes(null);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!isEmptyImage(drawable)) {
            super.setImageDrawable(drawable);
            imageHelper.setDrawable(drawable);
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (!isEmptyImage(resId)) {
            super.setImageResource(resId);
            // The drawable is read back after the superclass has resolved the resource id, because
            // only the id is passed in.
            imageHelper.setDrawable(getDrawable());
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Counts the current drawable as this view's own, so its invalidations redraw the view.
        return who != null && who.equals(getDrawable()) || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The helper gets the image matrix and view size; a true result means it has drawn the
        // image, so normal drawing is skipped.
        if (imageHelper.drawRounded(canvas, getImageMatrix(), getWidth(), getHeight())) {
            return;
        }

        super.onDraw(canvas);
    }

    private void initFromAttributes(AttributeSet attrs) {
        // Turns drawing on so that onDraw runs and the helper gets its turn.
        setWillNotDraw(false);
        imageHelper.init(getContext(), attrs);
    }
}
