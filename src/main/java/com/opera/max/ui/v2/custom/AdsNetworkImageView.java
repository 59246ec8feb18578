/*
 * Extends Volley's NetworkImageView so that empty images (a null drawable or bitmap, or resource
 * id 0) can be dropped instead of shown. An optional listener hears whether the image became
 * empty. Each setter checks for emptiness, calls the superclass with updatingImage raised, then
 * restores the flag and notifies.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class AdsNetworkImageView extends NetworkImageView {

    /**
     * Defaults to true, which keeps the previous image on screen when an empty one arrives.
     */
    private boolean ignoreEmptyImages = true;
    private ImageListener imageListener;
    /**
     * Raised while a superclass setter runs, so a nested call into another overridden setter does
     * not notify; only the outermost setter reports.
     */
    private boolean updatingImage;

    public AdsNetworkImageView(Context context) {
        super(context);
    }

    public AdsNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIgnoreEmptyImages(boolean ignore) {
        this.ignoreEmptyImages = ignore;
    }

    public void setImageListener(ImageListener listener) {
        imageListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!isEmptyImage(drawable)) {
            boolean updating = updatingImage;
            this.updatingImage = true;
            super.setImageDrawable(drawable);
            this.updatingImage = updating;

            // With ignoreEmptyImages on, a null never reaches this point, so the listener is told
            // false. It only hears true when ignoring is off and a null is set.
            notifyImageListener(drawable == null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (!isEmptyImage(resId)) {
            boolean updating = updatingImage;
            this.updatingImage = true;
            super.setImageResource(resId);
            this.updatingImage = updating;

            notifyImageListener(resId == 0);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (!isEmptyImage(bm)) {
            boolean updating = updatingImage;
            this.updatingImage = true;
            super.setImageBitmap(bm);
            this.updatingImage = updating;

            notifyImageListener(bm == null);
        }
    }

    /**
     * Subclasses can override these checks to change what counts as empty; RoundedNetworkImageView
     * calls them before forwarding.
     */
    protected boolean isEmptyImage(Drawable drawable) {
        return ignoreEmptyImages && drawable == null;
    }

    protected boolean isEmptyImage(int resId) {
        return ignoreEmptyImages && resId == 0;
    }

    protected boolean isEmptyImage(Bitmap bm) {
        return ignoreEmptyImages && bm == null;
    }

    private void notifyImageListener(boolean isEmpty) {
        if (imageListener != null && !updatingImage) {
            imageListener.onEmptyChanged(isEmpty);
        }
    }

    public interface ImageListener {
        void onEmptyChanged(boolean isEmpty);
    }
}
