package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * App icons for the Autopilot screens and cards, and the colours that these screens take from
 * them. The transition and colour helpers come from UiUtils.
 */
public abstract class AppIcons extends UiUtils {

    /** Part of the brightness that darken keeps. */
    private static final float DARKEN_FACTOR = 0.8f;

    public static Drawable getAppIcon(Context context, int appId) {
        return loadDrawable(context, appId);
    }

    public static Drawable getIcon(Context context, int appId) {
        return getAppIcon(context, appId);
    }

    /** The icon drawn into a square bitmap of size pixels; null without an icon. */
    public static Drawable getScaledIcon(Resources res, Drawable icon, int size) {
        Bitmap bitmap = toBitmap(icon, size);
        return bitmap != null ? new BitmapDrawable(res, bitmap) : null;
    }

    /**
     * The average colour of the icon's opaque pixels, made fully opaque; the app's primary colour
     * where the icon has none.
     */
    public static int getDominantColor(Context context, Drawable icon) {
        Bitmap bitmap = toBitmap(icon, 32);
        long r = 0, g = 0, b = 0, count = 0;
        if (bitmap != null) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (Color.alpha(pixel) < 128)
                        continue;
                    r += Color.red(pixel);
                    g += Color.green(pixel);
                    b += Color.blue(pixel);
                    count++;
                }
            }
        }
        if (count == 0)
            return androidx.core.content.ContextCompat.getColor(context, com.opera.max.global.R.color.v2_material_blue_primary);
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    /** The colour behind an icon: its dominant colour. */
    public static int getBackgroundColor(Context context, Drawable icon) {
        return getDominantColor(context, icon);
    }

    public static int darken(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * DARKEN_FACTOR),
                (int) (Color.green(color) * DARKEN_FACTOR),
                (int) (Color.blue(color) * DARKEN_FACTOR));
    }

    private static Bitmap toBitmap(Drawable icon, int size) {
        if (icon == null || size <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable copy = icon.getConstantState() != null ? icon.getConstantState().newDrawable().mutate() : icon;
        copy.setBounds(0, 0, size, size);
        copy.draw(new Canvas(bitmap));
        return bitmap;
    }
}
