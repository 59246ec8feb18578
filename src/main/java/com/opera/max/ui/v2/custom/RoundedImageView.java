package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Rounded-corner drawing of image views' bitmaps.
 */
public final class RoundedImageView {

    private RoundedImageView() {
    }

    /**
     * Draws the view's bitmap clipped to a rounded rectangle of the view's size. The corner radius
     * is the view's app:cornerRadius attribute, 4dp when it has none.
     */
    public static class RoundedImageHelper {
        private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private float cornerRadius;
        private Bitmap bitmap;
        private BitmapShader shader;

        public void init(Context context, AttributeSet attrs) {
            float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    context.getResources().getDisplayMetrics());
            int resId = attrs != null ? attrs.getAttributeResourceValue(RES_AUTO, "cornerRadius", 0) : 0;
            cornerRadius = resId != 0 ? context.getResources().getDimension(resId) : defaultRadius;
        }

        public void setDrawable(Drawable drawable) {
            Bitmap newBitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            if (newBitmap != bitmap) {
                bitmap = newBitmap;
                shader = bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null;
            }
        }

        /** False when there is no bitmap to round, so the view draws as usual. */
        public boolean drawRounded(Canvas canvas, Matrix imageMatrix, int width, int height) {
            if (shader == null || width <= 0 || height <= 0)
                return false;
            shader.setLocalMatrix(imageMatrix);
            paint.setShader(shader);
            bounds.set(0, 0, width, height);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            return true;
        }
    }
}
