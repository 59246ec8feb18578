/*
 * Color helpers for theme attributes: resolving attribute colors with or without a fallback,
 * scaling alpha, testing lightness and compositing one color over another.
 */
package color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import theme.AttrResolver;

public abstract class ThemeColors {
    /**
     * Alpha becomes alpha * alphaScale / 255 in integer math: alpha 200 with scale 128 gives 100.
     */
    public static int scaleAlpha(int color, int alphaScale) {
        return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alphaScale) / 255);
    }

    public static int getColorOrDefault(Context context, int attr, int defaultColor) {
        TypedValue value = AttrResolver.resolve(context, attr);
        return value != null ? value.data : defaultColor;
    }

    public static int getColor(Context context, int attr, String errorMessage) {
        return AttrResolver.resolveColor(context, attr, errorMessage);
    }

    public static int getColor(View view, int attr) {
        return AttrResolver.resolveColor(view, attr);
    }

    public static int getColorOrDefault(View view, int attr, int defaultColor) {
        return getColorOrDefault(view.getContext(), attr, defaultColor);
    }

    /**
     * 0 always counts as dark; otherwise light means luminance above 0.5.
     */
    public static boolean isLightColor(int color) {
        return color != 0 && ((double) ColorUtils.calculateLuminance(color)) > 0.5d;
    }

    /**
     * Overlay is drawn over background; compositeColors takes the foreground first, hence the
     * swapped order.
     */
    public static int layer(int background, int overlay) {
        return ColorUtils.compositeColors(overlay, background);
    }

    /**
     * The overlay's alpha is scaled and rounded first: 255 with 0.4 becomes 102.
     */
    public static int layer(int background, int overlay, float overlayAlpha) {
        return layer(background, ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * overlayAlpha)));
    }

    public static int layer(View view, int backgroundAttr, int overlayAttr, float overlayAlpha) {
        return layer(getColor(view, backgroundAttr), getColor(view, overlayAttr), overlayAlpha);
    }
}
