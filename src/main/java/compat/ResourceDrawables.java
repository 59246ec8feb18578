package compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Drawables and tints loaded through AppCompat, so vector drawables and colour state lists work on
 * every supported platform.
 */
public final class ResourceDrawables {

    private ResourceDrawables() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    public static ColorStateList getTint(Context context, int colorResId) {
        return AppCompatResources.getColorStateList(context, colorResId);
    }
}
