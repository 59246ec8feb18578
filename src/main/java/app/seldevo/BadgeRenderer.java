/*
 * Draws a text badge onto a bitmap made from a background drawable and caches only the most recent
 * result. getBadge returns the cached bitmap when size, inset, color and text all match. It reuses
 * just the BadgeStyle when only the text differs, and otherwise builds a new style. BadgeStyle
 * owns the source bitmap and the Paint, and drawText copies the source and centers the text on the
 * copy.
 */
package app.seldevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.DrawableHelper;

class BadgeRenderer {
    private static BadgeRenderer instance;
    private CachedBadge lastBadge;

    private BadgeRenderer() {
    }

    private static Context getAppContext() {
        return BoostApplication.getAppContext();
    }

    static BadgeRenderer getInstance() {
        if (instance == null) {
            instance = new BadgeRenderer();
        }
        return instance;
    }

    /**
     * The cache is cleared before drawing. So when style creation fails, or the text is empty,
     * null is returned and no stale entry remains.
     */
    Bitmap getBadge(int size, int inset, int badgeColor, String text) {
        if (lastBadge != null && lastBadge.style.matches(size, inset, badgeColor)
                && StringUtils.equals(lastBadge.text, text)) {
            return lastBadge.bitmap;
        }
        BadgeStyle badgeStyle = null;
        if (lastBadge == null || !lastBadge.style.matches(size, inset, badgeColor)) {
            badgeStyle = BadgeStyle.create(size, inset, badgeColor);
        } else {
            badgeStyle = lastBadge.style;
        }
        lastBadge = null;
        if (badgeStyle == null) {
            return null;
        }
        Bitmap bitmap = badgeStyle.drawText(text);
        if (bitmap != null) {
            lastBadge = new CachedBadge(badgeStyle, text, bitmap);
        }
        return bitmap;
    }

    /**
     * The count is negated before formatting, and nothing is drawn when the formatted text is
     * empty.
     */
    Bitmap getCountBadge(int badgeColor, int count) {
        String text = StringUtils.countToString(-count);
        return StringUtils.isEmpty(text) ? null : getBadge(ResourceIds2.badge_background, badgeColor, badgeColor, text);
    }

    private static class CachedBadge {
        final BadgeStyle style;
        final String text;
        final Bitmap bitmap;

        CachedBadge(BadgeStyle style, String text, Bitmap bitmap) {
            this.style = style;
            this.text = text;
            this.bitmap = bitmap;
        }
    }

    private static class BadgeStyle {
        final int size;
        final int inset;
        final int color;
        /**
         * The resource the badge background bitmap is loaded from, shared by every style.
         */
        private static final int iconRes = DimenRes.badge_size;
        private final Bitmap source;
        private final Paint paint;
        private final float offsetX;
        private final float offsetY;

        static BadgeStyle create(int size, int inset, int badgeColor) {
            Bitmap source = DrawableHelper.getBitmap(BadgeRenderer.getAppContext(), size, iconRes, inset);
            return source == null ? null : new BadgeStyle(size, inset, badgeColor, source);
        }

        /**
         * The color argument is a color resource id, resolved through ContextCompat. The text is
         * 13 units scaled by display density, in bold sans-serif (style 1 is Typeface.BOLD). It is
         * shifted 1 density unit right and not shifted vertically.
         */
        private BadgeStyle(int size, int inset, int color, Bitmap source) {
            this.size = size;
            this.inset = inset;
            this.color = color;
            this.source = source;
            Context context = BadgeRenderer.getAppContext();
            float density = context.getResources().getDisplayMetrics().density;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setColor(ContextCompat.getColor(context, color));
            this.paint.setTextSize(13 * density);
            this.paint.setTypeface(Typeface.create("sans-serif", 1));
            this.offsetX = 1.0f * density;
            this.offsetY = 0.0f * density;
        }

        Bitmap drawText(String text) {
            if (!StringUtils.isEmpty(text)) {
                // Draws on a mutable ARGB_8888 copy, so the shared source bitmap stays blank for
                // the next text.
                Bitmap result = this.source.copy(Bitmap.Config.ARGB_8888, true);
                if (result != null) {
                    Rect bounds = new Rect();
                    this.paint.getTextBounds(text, 0, text.length(), bounds);
                    Canvas canvas = new Canvas(result);
                    float x = ((float) canvas.getWidth()) / 2.0f;
                    float y = ((float) canvas.getHeight()) / 2.0f;
                    // Centers the glyph bounds on the canvas. Example: a 40px-wide canvas with
                    // bounds left 1 and width 20 gives x = 20 - 10 - 1 = 9, before the offset. The
                    // y value places the vertical middle of the glyphs at the canvas middle.
                    x = (x - (((float) bounds.width()) / 2.0f)) - ((float) bounds.left);
                    y = (y + (((float) bounds.height()) / 2.0f)) - ((float) bounds.bottom);
                    x += this.offsetX;
                    canvas.drawText(text, x, y + this.offsetY, this.paint);
                    return result;
                }
            }
            return null;
        }

        boolean matches(int size, int inset, int color) {
            return this.size == size && this.inset == inset && this.color == color;
        }
    }
}
