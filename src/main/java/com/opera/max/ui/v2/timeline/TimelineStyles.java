/*
 * A single shared object supplies the timeline's colours, its icons and the time labels for
 * traffic counters. loadResources reads colours and pixel sizes from the application context and
 * builds dot icons and drawable icons; reset runs it again on the existing instance. getColor and
 * getIcon map an IconState to those values, with several states sharing one entry and the rest
 * falling back to the inactive entry. Dot icons draw through the outer object's shared Paint,
 * RectF and dot sizes. getPrimaryText and getSecondaryText each pass a single builder to
 * appendStatusText.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.opera.max.BoostApplication;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.web.WebUsage;
import app.ui.ChartFormatter;

public class TimelineStyles {

    /**
     * Created on the first getInstance call and kept from then on; its constructor loads every
     * resource at once.
     */
    private static TimelineStyles sInstance;

    public enum Granularity {
        DAILY,
        MONTHLY;

        public boolean isMonthly() {
            return this == MONTHLY;
        }
    }

    public enum Scope {
        MIXED,
        APP_SPECIFIC;

        public boolean isAppSpecific() {
            return this == APP_SPECIFIC;
        }
    }

    public enum ViewMode {
        DATA_USAGE,
        PRIVACY;

        public boolean isDataUsage() {
            return this == DATA_USAGE;
        }

        public boolean isPrivacy() {
            return this == PRIVACY;
        }
    }

    /**
     * getIcon covers every state except INACTIVE and WARNING, which take the inactive icon;
     * getColor covers fewer, so the toggle states also get the inactive colour.
     */
    public enum IconState {
        COMPRESSED,
        UNCOMPRESSED,
        SAVINGS_OFF_MOBILE,
        SAVINGS_OFF_WIFI,
        INACTIVE,
        ROAMING,
        WARNING,
        ENABLED_MOBILE_SAVINGS,
        DISABLED_MOBILE_SAVINGS,
        ENABLED_WIFI_SAVINGS,
        DISABLED_WIFI_SAVINGS,
        ENABLED_ROAMING,
        DISABLED_ROAMING,
        COVERT_DANGEROUS,
        COVERT_PROTECTED,
        ENABLED_COVERT,
        DISABLED_COVERT
    }

    /**
     * Callers pass the icon's centre point, not its corner; the rtl flag only changes how mirrored
     * drawable icons are drawn.
     */
    interface Icon2 {
        void draw(Canvas canvas, float cx, float cy, boolean rtl);

        int getHeight();

        int getWidth();
    }

    /**
     * Non-static because drawing uses the outer paint, rect and dotSizes; colors is read by the
     * same index as dotSizes, so it needs at least dotSizes.length entries.
     */
    private class DotIcon implements Icon2 {
        private final int[] colors;

        DotIcon(int[] colors) {
            this.colors = colors;
        }

        @Override
        public void draw(Canvas canvas, float cx, float cy, boolean rtl) {
            drawDots(this, canvas, cx, cy);
        }

        @Override
        public int getHeight() {
            // Width and height both equal dotSizes[0], the first circle drawn, so layout assumes
            // that circle bounds the later ones.
            return getDotSize();
        }

        @Override
        public int getWidth() {
            return getDotSize();
        }
    }

    /**
     * Width and height come from the caller rather than the drawable's intrinsic size, and mirror
     * is fixed when the icon is built.
     */
    private static class DrawableIcon implements Icon2 {
        private final Drawable drawable;
        private final int width;
        private final int height;
        private final boolean mirror;

        DrawableIcon(Drawable drawable, int width, int height, boolean mirror) {
            this.drawable = drawable;
            this.width = width;
            this.height = height;
            this.mirror = mirror;
        }

        @Override
        public void draw(Canvas canvas, float cx, float cy, boolean rtl) {
            // Converts the centre to the top-left corner: a 24 px icon centred at cx = 100 gets
            // its left edge at 88.
            cx -= getWidth() / 2f;
            cy -= getHeight() / 2f;
            if (mirror && rtl) {
                // The canvas is flipped horizontally about the icon's centre. The save and
                // restore calls keep this flip from affecting later drawing on the same canvas.
                canvas.save();
                // Translate then scale maps x to 2cx + w - x, so the bounds stay in place but are
                // reversed: with cx = 88 and w = 24, x = 88 maps to 112 and 112 maps to 88.
                // Casting cx to int keeps this in line with the int bounds set below.
                canvas.translate(2 * (int) cx + getWidth(), 0);
                canvas.scale(-1f, 1f);
                drawable.setBounds((int) cx, (int) cy, (int) cx + getWidth(), (int) cy + getHeight());
                drawable.draw(canvas);
                canvas.restore();
            } else {
                drawable.setBounds((int) cx, (int) cy, (int) cx + getWidth(), (int) cy + getHeight());
                drawable.draw(canvas);
            }
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }
    }

    /**
     * The mobile and wifi savings colours read the same resource, and the covert-protected colour
     * reuses the compressed one.
     */
    private int compressedColor;
    private int uncompressedColor;
    private int mobileSavingsColor;
    private int wifiSavingsColor;
    private int inactiveColor;
    private int covertDangerousColor;
    private int covertProtectedColor;

    private Icon2 compressedIcon;
    private Icon2 uncompressedIcon;
    private Icon2 mobileSavingsIcon;
    private Icon2 wifiSavingsIcon;
    private Icon2 inactiveIcon;
    private Icon2 enabledMobileSavingsIcon;
    private Icon2 disabledMobileSavingsIcon;
    private Icon2 enabledWifiSavingsIcon;
    private Icon2 disabledWifiSavingsIcon;
    private Icon2 enabledRoamingIcon;
    private Icon2 disabledRoamingIcon;
    private Icon2 covertDangerousIcon;
    private Icon2 covertProtectedIcon;
    private Icon2 enabledCovertIcon;
    private Icon2 disabledCovertIcon;

    /**
     * Three circle diameters, drawn in index order. One paint and one rect serve every dot draw,
     * so each drawDots call overwrites their colour and bounds.
     */
    private int[] dotSizes;
    private Paint paint;
    private RectF rect;
    private int highlightColor;

    private TimelineStyles() {
        loadResources();
    }

    private Icon2 createDotIcon(int color) {
        // The state colour comes first and last with the highlight in between; drawn over one
        // another, this gives an outer ring in the state colour, a highlight ring, then an inner
        // disc in the state colour. highlightColor must already be loaded, which loadResources
        // does before building any dot icon.
        return new DotIcon(new int[]{color, highlightColor, color});
    }

    private Icon2 createDrawableIcon(Context context, int drawableId, int width, int height) {
        // When the drawable has a constant state, a new instance is built from it, so bounds set
        // at draw time belong to this icon's own object; otherwise the fetched drawable is used as
        // it is.
        Drawable drawable = DrawableHelper.getDrawable(context, drawableId);
        Drawable.ConstantState drawableState = drawable.getConstantState();
        if (drawableState != null) {
            drawable = drawableState.newDrawable(context.getResources());
        }

        return new DrawableIcon(drawable, width, height, DrawableCompat.isAutoMirrored(drawable));
    }

    // Draws concentric circles, one per dot size, each in the icon's matching color.
    private void drawDots(DotIcon icon, Canvas canvas, float cx, float cy) {
        int count = dotSizes.length;
        for (int i = 0; i < count; ++i) {
            float radius = dotSizes[i] / 2f;
            rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setColor(icon.colors[i]);
            canvas.drawOval(rect, paint);
        }
    }

    private int getDotSize() {
        return dotSizes[0];
    }

    // Spans longer than a minute are measured between whole-minute boundaries.
    public static long minuteSpan(long startInclusive, long endExclusive) {
        if (endExclusive - startInclusive > DateUtils.MINUTE_IN_MILLIS) {
            startInclusive -= startInclusive % DateUtils.MINUTE_IN_MILLIS;
            endExclusive -= endExclusive % DateUtils.MINUTE_IN_MILLIS;
        }
        return endExclusive - startInclusive;
    }

    public static TimelineStyles getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TimelineStyles();
        }

        return sInstance;
    }

    /**
     * Clears each non-null builder, then fills the primary with the end time (sent and pending)
     * relative to baseTime and the secondary with the start time or a start-to-end range. If both
     * builders are null it returns before any formatting.
     */
    private void appendStatusText(WebUsage.TrafficCounter usage, StringBuilder primaryText, StringBuilder secondaryText, long baseTime) {
        if (primaryText == null && secondaryText == null) {
            return;
        }

        if (primaryText != null) {
            primaryText.setLength(0);
        }

        if (secondaryText != null) {
            secondaryText.setLength(0);
        }

        // Computed even when only the secondary text is wanted, because the absolute-time check
        // below decides which branch both texts take.
        String relTimeText = ChartFormatter.formatElapsed(usage.getSentAndPending(), baseTime);
        long startThreshold = StatsDisplayUtils.getTimestamp(usage);
        String relStartTimeFormat = null;
        // When the end time needs absolute display, the secondary text always becomes the range,
        // and the start's relative text is never tried.
        if (ChartFormatter.needsAbsoluteTime(usage.getSentAndPending(), relTimeText)) {
            if (primaryText != null) {
                relTimeText = ChartFormatter.formatAbsoluteTime(usage.getSentAndPending());
            }

            if (secondaryText != null) {
                relStartTimeFormat = ChartFormatter.formatTimeRange(startThreshold, usage.getSentAndPending());
            }
        } else if (secondaryText != null) {
            // Otherwise the start is shown relative to baseTime, and falls back to the range only
            // if that text itself needs absolute time.
            relStartTimeFormat = ChartFormatter.formatElapsed(startThreshold, baseTime);
            if (ChartFormatter.needsAbsoluteTime(startThreshold, relStartTimeFormat)) {
                relStartTimeFormat = ChartFormatter.formatTimeRange(startThreshold, usage.getSentAndPending());
            }
        }

        if (primaryText != null) {
            primaryText.append(relTimeText);
        }

        if (secondaryText != null) {
            secondaryText.append(relStartTimeFormat);
        }
    }

    /**
     * Does nothing until an instance exists. Colours and icons already handed out keep their old
     * objects, since loadResources assigns new ones rather than changing the existing ones.
     */
    public static void reset() {
        if (sInstance != null) {
            sInstance.loadResources();
        }

    }

    /**
     * Order matters here: highlightColor and the paint must be set before createDotIcon runs, and
     * compressedIcon must exist before covertProtectedIcon is set to it.
     */
    private void loadResources() {
        Context context = BoostApplication.getAppContext();
        Resources res = context.getResources();
        compressedColor = ContextCompat.getColor(context, ResourceIds.ColorRes.compressed);
        uncompressedColor = ContextCompat.getColor(context, ResourceIds.ColorRes.uncompressed);
        mobileSavingsColor = ContextCompat.getColor(context, ResourceIds.ColorRes.savings_off);
        wifiSavingsColor = ContextCompat.getColor(context, ResourceIds.ColorRes.savings_off);
        inactiveColor = ContextCompat.getColor(context, ResourceIds.ColorRes.inactive);
        covertDangerousColor = ContextCompat.getColor(context, ResourceIds.ColorRes.covert_dangerous);
        covertProtectedColor = ContextCompat.getColor(context, ResourceIds.ColorRes.compressed);
        dotSizes = new int[3];
        dotSizes[0] = res.getDimensionPixelSize(ResourceIds.DimenRes.dot_outer_size);
        dotSizes[1] = res.getDimensionPixelSize(ResourceIds.DimenRes.dot_middle_size);
        dotSizes[2] = res.getDimensionPixelSize(ResourceIds.DimenRes.dot_inner_size);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
        highlightColor = ContextCompat.getColor(context, ResourceIds.ColorRes.dot_highlight);
        int iconSize = res.getDimensionPixelSize(ResourceIds.DimenRes.icon_size);
        compressedIcon = createDotIcon(compressedColor);
        uncompressedIcon = createDotIcon(uncompressedColor);
        mobileSavingsIcon = createDotIcon(mobileSavingsColor);
        wifiSavingsIcon = createDotIcon(wifiSavingsColor);
        inactiveIcon = createDotIcon(inactiveColor);

        enabledMobileSavingsIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_mobile_savings_on, iconSize, iconSize);
        disabledMobileSavingsIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_mobile_savings_off, iconSize, iconSize);
        enabledWifiSavingsIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_wifi_savings_on, iconSize, iconSize);
        disabledWifiSavingsIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_wifi_savings_off, iconSize, iconSize);
        enabledRoamingIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_roaming_on, iconSize, iconSize);
        disabledRoamingIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_roaming_off, iconSize, iconSize);

        // Built from the same colour resource as covertDangerousColor. The protected icon is the
        // very compressedIcon object, not a copy.
        covertDangerousIcon = createDotIcon(ContextCompat.getColor(context, ResourceIds.ColorRes.covert_dangerous));
        covertProtectedIcon = compressedIcon;
        enabledCovertIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_covert_on, iconSize, iconSize);
        disabledCovertIcon = createDrawableIcon(context, ResourceIds.DrawableRes.ic_covert_off, iconSize, iconSize);
    }

    /**
     * ROAMING shares the mobile savings colour; every state not listed, including the enabled and
     * disabled toggle states, returns inactiveColor.
     */
    public int getColor(IconState iconState) {
        switch (iconState) {
            case COMPRESSED:
                return compressedColor;
            case UNCOMPRESSED:
                return uncompressedColor;
            case SAVINGS_OFF_MOBILE:
            case ROAMING:
                return mobileSavingsColor;
            case SAVINGS_OFF_WIFI:
                return wifiSavingsColor;
            case COVERT_DANGEROUS:
                return covertDangerousColor;
            case COVERT_PROTECTED:
                return covertProtectedColor;
            default:
                return inactiveColor;
        }
    }

    Icon2 getIcon(IconState iconState) {
        switch (iconState) {
            case COMPRESSED:
                return compressedIcon;
            case UNCOMPRESSED:
                return uncompressedIcon;
            case SAVINGS_OFF_MOBILE:
            case ROAMING:
                return mobileSavingsIcon;
            case SAVINGS_OFF_WIFI:
                return wifiSavingsIcon;
            case COVERT_DANGEROUS:
                return covertDangerousIcon;
            case COVERT_PROTECTED:
                return covertProtectedIcon;
            case ENABLED_COVERT:
                return enabledCovertIcon;
            case DISABLED_COVERT:
                return disabledCovertIcon;
            case ENABLED_MOBILE_SAVINGS:
                return enabledMobileSavingsIcon;
            case DISABLED_MOBILE_SAVINGS:
                return disabledMobileSavingsIcon;
            case ENABLED_WIFI_SAVINGS:
                return enabledWifiSavingsIcon;
            case DISABLED_WIFI_SAVINGS:
                return disabledWifiSavingsIcon;
            case ENABLED_ROAMING:
                return enabledRoamingIcon;
            case DISABLED_ROAMING:
                return disabledRoamingIcon;
            default:
                return inactiveIcon;
        }
    }

    /**
     * Passing null for the primary builder skips the formatting of the primary text.
     */
    public String getSecondaryText(WebUsage.TrafficCounter usage, long baseTime) {
        StringBuilder secondaryText = new StringBuilder();
        this.appendStatusText(usage, null, secondaryText, baseTime);
        return secondaryText.toString();
    }

    /**
     * Passing null for the secondary builder skips the start-time and range formatting.
     */
    public String getPrimaryText(WebUsage.TrafficCounter usage, long baseTime) {
        StringBuilder primaryText = new StringBuilder();
        this.appendStatusText(usage, primaryText, null, baseTime);
        return primaryText.toString();
    }

}
