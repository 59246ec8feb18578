/*
 * Loads, resizes and tints drawables, and renders them to square bitmaps for icons, compound
 * drawables and dialog icons. Tinted drawables and their bitmaps are kept in one process-wide
 * DrawableCache, keyed by resource id, color and size. Callers get copies made from a cached
 * drawable's constant state, not the cached instance. The bitmap cache also depends on the
 * locale's layout direction: getBitmap checks the direction first and drops every cached bitmap
 * when it has changed.
 */
package com.opera.max.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

import com.opera.max.ui.dashboard.UiUtils;
import app.ui.TintUtils;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import com.opera.max.global.R;

public abstract class DrawableHelper extends TintUtils {
    /**
     * Two maps with the same string keys: drawableCache holds the tinted drawables, bitmapCache
     * the bitmaps rendered from them.
     */
    private static class DrawableCache {
        private final Map drawableCache = new HashMap();
        private final Map bitmapCache = new HashMap();
        /**
         * Starts at 0, the left-to-right value, so the first left-to-right call clears nothing.
         */
        private int cachedDirection = 0;

        /**
         * E.g. id 17, color -1 (opaque white) and 24 x 24 give "17.-1.24.24"; the dots keep id 1
         * with color 23 apart from id 12 with color 3.
         */
        private String key(int id, int color, int w, int h) {
            return id + "." + color + "." + w + "." + h;
        }

        private static DrawableCache instance;
        static DrawableCache getInstance() {
            // Created on first use and kept for the life of the process.
            return instance==null ? instance = new DrawableCache() : instance;
        }

        /**
         * Only bitmaps are dropped, because drawables are cached without a direction and getBitmap
         * sets the direction on a copy before rendering.
         */
        void setLayoutDirection(final int direction) {
            if (direction != cachedDirection) {
                bitmapCache.clear();
                cachedDirection = direction;
            }
        }

        Bitmap getCachedBitmap(int id, int color, int w, int h) {
            return (Bitmap)bitmapCache.get(key(id, color, w, h));
        }

        Drawable getCachedDrawable(int id, int color, int w, int h) {
            return (Drawable) drawableCache.get(key(id, color, w, h));
        }

        void putBitmap(Bitmap bitmap, int id, int color, int w, int h) {
            bitmapCache.put(key(id, color, w, h), bitmap);
        }

        void putDrawable(Drawable drawable, int id, int color, int w, int h) {
            drawableCache.put(key(id, color, w, h), drawable);
        }
    }

    private static DrawableCache getCache() {
        return DrawableCache.getInstance();
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        // AppCompatResources also inflates vector drawables on older platforms.
        return AppCompatResources.getDrawable(context, drawableId);
    }

    public static Drawable getDrawableSized(Context context, int drawableId, int w, int h) {
        Drawable d = getDrawable(context, drawableId);
        return resizeDrawable(context, d, w, h);
    }

    public static Drawable resizeDrawable(Context context, Drawable drawable, int w, int h) {
        if (drawable != null) {
            // If the bounds are already 0,0,w,h, the same instance is returned. Otherwise a new
            // drawable from the constant state gets the bounds, and the caller's instance is left
            // alone. Without a constant state the original comes back with its old bounds.
            if (!drawable.getBounds().equals(new Rect(0, 0, w, h))) {
                Drawable.ConstantState constantState = drawable.getConstantState();
                if (constantState != null) {
                    drawable = constantState.newDrawable(context.getResources());
                    drawable.setBounds(0, 0, w, h);
                }
            }
        }

        return drawable;
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int dimenId, int colorId) {
        Resources res = context.getResources();
        // Width and height both use this pixel size, so the drawable is square and the cache key
        // repeats the size.
        int size = res.getDimensionPixelSize(dimenId);
        int color = ContextCompat.getColor(context, colorId);

        // Search cached drawable
        Drawable drawable = getCache().getCachedDrawable(drawableId, color, size, size);
        if (drawable != null) {
            // A copy, not the cached instance, so bounds that callers set stay on their own
            // instance.
            return copyDrawable(res, drawable, size);
        }


        drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable != null) {
            // mutate() before setTint keeps the tint off other drawables loaded from the same
            // resource, which would otherwise share its state.
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, size, size);
            DrawableCompat.setTint(drawable, color);
        }

        getCache().putDrawable(drawable, drawableId, color, size, size);
        return drawable != null ? copyDrawable(res, drawable, size) : null;
    }

    private static Drawable copyDrawable(Resources res, Drawable drawable, int size) {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a constant state the given instance itself is returned, with only its bounds
        // reset.
        if (constantState != null) {
            drawable = constantState.newDrawable(res);
        }

        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * START and END are relative sides, so they swap places in right-to-left layouts.
     */
    public enum DrawablePosition {
        START,
        TOP,
        END,
        BOTTOM
    }

    /**
     * Sizes the loaded drawable to its intrinsic bounds. The other three sides
     * are cleared.
     */
    public static void setCompoundDrawable(TextView view, int drawableId, DrawablePosition pos) {
        setCompoundDrawableWith(view, getDrawable(view.getContext(), drawableId), pos);
    }

    /**
     * Keeps the drawable's current bounds, so size it first, e.g. with resizeDrawable or
     * getTintedDrawable. Only the chosen side is set and the other three are cleared.
     */
    public static void setCompoundDrawable(TextView view, Drawable drawable, DrawablePosition pos) {
        TextViewCompat.setCompoundDrawablesRelative(
                view,
                pos == DrawablePosition.START ? drawable : null,
                pos == DrawablePosition.TOP ? drawable : null,
                pos == DrawablePosition.END ? drawable : null,
                pos == DrawablePosition.BOTTOM ? drawable : null
        );
    }

    /**
     * Bounds come from the drawable's intrinsic size and replace any bounds set earlier.
     */
    public static void setCompoundDrawableWith(TextView view, Drawable drawable, DrawablePosition pos) {
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                view,
                pos == DrawablePosition.START ? drawable : null,
                pos == DrawablePosition.TOP ? drawable : null,
                pos == DrawablePosition.END ? drawable : null,
                pos == DrawablePosition.BOTTOM ? drawable : null
        );
    }

    public static AlertDialog.Builder setDialogIcon(AlertDialog.Builder builder, int drawableId, int colorId) {
        // The icon is sized by R.dimen.dialog_icon_size, and the builder is returned so calls can
        // be chained.
        Drawable drawable = getTintedDrawable(builder.getContext(), drawableId, R.dimen.dialog_icon_size, colorId);
        return builder.setIcon(drawable);
    }

    public static Bitmap getBitmap(Context context, int drawableRes, int sizeRes, int colorRes) {
        int size = context.getResources().getDimensionPixelSize(sizeRes);
        int color = ContextCompat.getColor(context, colorRes);
        // Read from the default locale on each call, so switching to or from a right-to-left
        // language clears the bitmap cache before the lookup.
        int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        getCache().setLayoutDirection(direction);
        Bitmap bitmap = getCache().getCachedBitmap(drawableRes, color, size, size);
        if (bitmap != null) {
            return bitmap;
        }

        // sizeRes is passed again as the dimension, so the drawable's size matches the bitmap and
        // its cache key.
        Drawable drawable = getTintedDrawable(context, drawableRes, sizeRes, colorRes);
        if (drawable != null) {
            // Set on the copy before rendering, so auto-mirrored drawables draw for the current
            // direction.
            DrawableCompat.setLayoutDirection(drawable, direction);
        }

        bitmap = UiUtils.drawableToBitmapSized(
                context,
                drawable,
                size,
                size
        );

        getCache().putBitmap(bitmap, drawableRes, color, size, size);
        return bitmap;
    }
}
