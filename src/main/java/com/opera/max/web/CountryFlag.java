package com.opera.max.web;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import compat.ResourceDrawables;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A flag descriptor that persists as a seven-field key string and renders square drawables through
 * one shared cache. Flags with the same cache key share the same rendered drawables.
 */
public class CountryFlag {    
    public final String id;
    public final String countryCode;
    public final String alias;
    public final String countryName;
    final String flagUrl;
    final String filePath;
    private final byte flags;

    /**
     * Cache of rendered drawables by cache key, size and render mode.
     * Used by {@link CountryFlag#loadDrawable(int, boolean)}.
     */
    private static final FlagCache flagCache = new FlagCache();

    /**
     * Construct a flag with a file path, copying the other properties from another flag.
     *
     * @param source   The flag to copy properties from.
     * @param filePath The path of a custom flag image file.
     */
    CountryFlag(CountryFlag source, String filePath) {
        this.id = source.id;
        this.countryCode = source.countryCode;
        this.alias = source.alias;
        this.countryName = source.countryName;
        this.flagUrl = source.flagUrl;
        // Only the file path is replaced. It decides both the cache key and whether a file decode
        // is tried, so the copy renders from its own file while keeping every other field.
        this.filePath = StringUtils.normalize(filePath);
        this.flags = source.flags;
    }

    /**
     * Constructs a full flag descriptor.
     *
     * @param id          The identifier of the descriptor.
     * @param countryCode The 2-letter country code.
     * @param alias       The country alias.
     * @param countryName The country name.
     * @param flagUrl     The URL of the flag image (if any).
     * @param filePath    The path of a custom flag image file.
     * @param flags       The flag bits.
     */
    CountryFlag(String id, String countryCode, String alias, String countryName, String flagUrl, String filePath, byte flags) {
        this.id = id;
        this.countryCode = countryCode;
        this.alias = alias;
        this.countryName = countryName;
        this.flagUrl = StringUtils.normalize(flagUrl);
        this.filePath = StringUtils.normalize(filePath);
        this.flags = flags;
    }

    /**
     * Constructs a drawable for the specified country.
     *
     * @param context     The context.
     * @param countryCode The ISO 2-character country code.
     * @return The country flag drawable, or {@code null} if no drawable can be constructed.
     */
    private static Drawable countryFlagDrawable(Context context, String countryCode) {
        int res;
        // Only the listed codes have a bundled flag. Any other code returns null, and the caller
        // then uses the fallback icon. "UK" shares the "GB" image. A null code throws
        // NullPointerException from the string switch.
        switch (countryCode) {
            case "AU":
                res = ResourceIds2.flagAu;
                break;
            case "BE":
                res = ResourceIds2.flagBe;
                break;
            case "BR":
                res = ResourceIds2.flagBr;
                break;
            case "DE":
                res = ResourceIds2.flagDe;
                break;
            case "FR":
                res = ResourceIds2.flagFr;
                break;
            case "GB":
            case "UK":
                res = ResourceIds2.flagGb;
                break;
            case "IN":
                res = ResourceIds2.flagIn;
                break;
            case "JP":
                res = ResourceIds2.flagJp;
                break;
            case "KR":
                res = ResourceIds2.flagKr;
                break;
            case "NL":
                res = ResourceIds2.flagNl;
                break;
            case "SG":
                res = ResourceIds2.flagSg;
                break;
            case "US":
                res = ResourceIds2.flagUs;
                break;
            default:
                return null;
        }

        Drawable drawable = ResourceDrawables.getDrawable(context, res);
        if (drawable == null)
            return null;

        // The flag is rasterized to a square of the icon dimension. If that conversion yields no
        // bitmap, the unscaled resource drawable is returned instead.
        int iconSize = context.getResources().getDimensionPixelSize(DimenRes.iconSize);
        Bitmap bitmap = UiUtils.drawableToBitmapSized(context, drawable, iconSize, iconSize);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : drawable;
    }

    /**
     * Get the system locale display name for a locale built from a country code.
     *
     * @param countryCode The ISO 2-letter country code.
     * @return The localized country name if there is one available; otherwise, the unknown country string.
     */
    public static String displayCountryName(String countryCode) {
        // An empty code gives an empty display name, which is replaced by the unknown-country
        // string.
        String countryName = new Locale("", countryCode).getDisplayCountry();
        if (StringUtils.isEmpty(countryName)) {
            Context context = BoostApplication.getAppContext();
            countryName = context.getString(ResourceIds.unknownCountry);
        }
        return countryName;
    }

    /**
     * Loads the tinted fallback icon.
     *
     * @param context The context.
     * @param forDisplay Selects the fallback icon and tint variant.
     * @return The fallback icon drawable.
     */
    private static Drawable loadFallbackIcon(Context context, boolean forDisplay) {
        int res = forDisplay ? ResourceIds2.iconFallbackLight : ResourceIds2.iconFallback;
        Drawable drawable = ResourceDrawables.getDrawable(context, res);
        if (drawable == null) {
            return null;
        }

        // Mutating first keeps the change below on this instance rather than on state shared with
        // other drawables from the same resource.
        drawable.mutate();
        DrawableCompat.setTint(drawable,
                ContextCompat.getColor(context, forDisplay ? ColorRes.colorFallbackLight : ColorRes.colorFallback));

        int iconSize = context.getResources().getDimensionPixelSize(DimenRes.iconSize);
        Bitmap bitmap = UiUtils.drawableToBitmapSized(context, drawable, iconSize, iconSize);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : drawable;
    }

    /**
     * Parses a persistent key string generated by {@link CountryFlag#toKeyString()} into a descriptor object.
     *
     * @param version The version number.
     * @param keyString The descriptor as a persistent key-string.
     * @return The new flag object, or {@code null} if the key string is invalid.
     */
    static CountryFlag parse(int version, String keyString) {
        // Only version 2 keys are understood; every other version yields null. The seven fields
        // are read in the order toKeyString() writes them.
        switch (version) {
            case 2:
                List<String> fields = StringUtils.split(keyString);
                if (fields.size() != 7) {
                    return null;
                } else {
                    try {
                        // A flags field that is not a decimal byte in -128..127, such as "200",
                        // throws and is turned into null.
                        return new CountryFlag(
                                fields.get(0),
                                fields.get(1),
                                fields.get(2),
                                fields.get(3),
                                fields.get(4),
                                fields.get(5),
                                Byte.parseByte(fields.get(6)));
                    } catch (Exception ignored) {
                        return null;
                    }
                }
        }

        return null;
    }

    /**
     * Gets the country code.
     *
     * @return The country code.
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    /**
     * Gets the display name of the country code.
     *
     * @return The country name.
     */
    public String getCountryName() {
        return displayCountryName(this.countryCode);
    }

    /**
     * Provides the flag drawable at the given size; same as {@code loadDrawable(widthAndHeight, false)}.
     *
     * @param widthAndHeight The desired width and height of the drawable, in pixels.
     * @return The country flag drawable.
     */
    public Drawable getDrawable(int widthAndHeight) {
        return loadDrawable(widthAndHeight, false);
    }

    /**
     * Provides a flag drawable of the given size: a cached one, or one rendered from the flag file, the country's
     * flag icon or, if all else fails, the fallback icon.
     *
     * @param widthAndHeight The desired width and height of the drawable, in pixels.
     * @param forDisplay     Selects the render variant with the second overlay.
     * @return The country flag drawable.
     */
    public Drawable loadDrawable(int widthAndHeight, boolean forDisplay) {
        String cacheKey = getCacheKey();
        // The lookup also checks the layout direction, so a direction change forces a fresh render
        // here.
        Drawable drawable = flagCache.getCachedDrawable(cacheKey, widthAndHeight, forDisplay);
        if (drawable != null)
            return drawable;

        boolean high = false;
        Context context = BoostApplication.getAppContext();
        // An unreadable or missing file decodes to null and falls through to the bundled country
        // flag. Only real flag images set high, which adds the badge overlay; the fallback icon is
        // drawn bare.
        Bitmap bitmap = !StringUtils.isEmpty(filePath) ? BitmapFactory.decodeFile(filePath) : null;
        if (bitmap != null) {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            high = true;
        } else {
            drawable = countryFlagDrawable(context, countryCode);
            if (drawable == null) {
                drawable = loadFallbackIcon(context, forDisplay);
            } else {
                high = true;
            }
        }

        // Null only when even the fallback icon fails to load. In that case nothing is cached, so
        // the next call tries again.
        return drawable != null ? flagCache.renderFlag(cacheKey, widthAndHeight, drawable, high, forDisplay) : null;
    }

    /**
     * Gets a cache key used to identify flags with cached drawables.
     *
     * @return The cache key for this flag descriptor.
     */
    public String getCacheKey() {
        // The prefixes keep country keys and file keys apart. For example, "country:DE" cannot
        // equal "file:DE". Flags without a file and with the same code share one cache entry even
        // when their other fields differ.
        return StringUtils.isEmpty(filePath) ? ("country:" + countryCode) : ("file:" + filePath);
    }

    /**
     * Gets the identifier of this flag descriptor.
     *
     * @return The flag identifier.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets whether the lowest flag bit is set.
     *
     * @return {@code true} if the bit is set; {@code false} if not.
     */
    public boolean isFlagSet() {
        // Only bit 0 is tested. For example, 0x03 gives true, 0x02 gives false, and the negative
        // byte 0x81 also gives true.
        return (this.flags & (byte) 0x01) == (byte) 0x01;
    }

    // Determines if this country flag has the same values as another flag.
    boolean isSameAs(CountryFlag other) {
        // All seven persisted fields are compared, so a copy with a different file path is not the
        // same. The argument must be non-null.
        return StringUtils.equals(this.id, other.id) &&
                StringUtils.equals(this.countryCode, other.countryCode) &&
                StringUtils.equals(this.alias, other.alias) &&
                StringUtils.equals(this.countryName, other.countryName) &&
                StringUtils.equals(this.flagUrl, other.flagUrl) &&
                StringUtils.equals(this.filePath, other.filePath) &&
                this.flags == other.flags;
    }

    // Generates a persistable key string representing this country flag descriptor.
    String toKeyString() {
        // The field order and count must match parse() for version 2. Changing either makes stored
        // keys unreadable.
        return StringUtils.joinFields(id, countryCode, alias, countryName, flagUrl, filePath, flags);
    }

    /**
     * Renders and caches flag drawables by cache key, size and mode.
     * There are separate cache entries for the two render modes.
     */
    private static class FlagCache {
        /**
         * Cache key maps to size in pixels, which maps to a pair of (regular, forDisplay)
         * drawables. Weak references let unused bitmaps be collected, and a cleared reference
         * reads as a miss. Entries are never removed one by one; only a layout direction change
         * empties the map.
         */
        private final Map<String, SparseArray<Pair<WeakReference<Drawable>, WeakReference<Drawable>>>> cache = new HashMap<>();
        /**
         * The layout direction the cached bitmaps were rendered for. It starts false, so the first
         * lookup under a right-to-left layout clears the cache.
         */
        private boolean mirrored;

        private void cacheDrawable(String cacheKey, int widthAndHeight, boolean forDisplay, Drawable drawable) {
            SparseArray<Pair<WeakReference<Drawable>, WeakReference<Drawable>>> sizeMap = cache.get(cacheKey);
            if (sizeMap == null) {
                sizeMap = new SparseArray<>();
                cache.put(cacheKey, sizeMap);
            }

            // Storing one mode keeps the other mode's reference for the same size.
            Pair<WeakReference<Drawable>, WeakReference<Drawable>> pair = sizeMap.get(widthAndHeight);
            WeakReference<Drawable> drawableRef = new WeakReference<>(drawable);
            if (forDisplay) {
                WeakReference<Drawable> regularRef = pair != null ? pair.first : null;
                sizeMap.put(widthAndHeight, Pair.create(regularRef, drawableRef));
            } else {
                WeakReference<Drawable> mirrorRef = pair != null ? pair.second : null;
                sizeMap.put(widthAndHeight, Pair.create(drawableRef, mirrorRef));
            }
        }

        /**
         * Renders a flag with overlays into a sized bitmap.
         *
         * @param cacheKey The cache key used to identify the flag.
         * @param widthAndHeight The size of the drawable, in pixels.
         * @param flag The flag drawable to render.
         * @param high {@code true} if using a flag image; {@code false} if using the fallback icon.
         * @param forDisplay Selects the render variant with the second overlay.
         * @return The rendered drawable.
         */
        Drawable renderFlag(String cacheKey, int widthAndHeight, Drawable flag, boolean high, boolean forDisplay) {
            // Create a bitmap to contain the rendered drawable.
            Context context = BoostApplication.getAppContext();
            // The size must be positive; Bitmap.createBitmap throws for zero or negative
            // dimensions.
            Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(), widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw the flag image resized to fill the bitmap.
            flag.mutate();
            // The image is stretched to fill the square, so a non-square image is distorted rather
            // than cropped.
            flag.setBounds(0, 0, widthAndHeight, widthAndHeight);
            flag.draw(canvas);

            // Draw the overlay on top of the flag, if it's not the fallback icon.
            if (high) {
                Drawable overlay = DrawableHelper.getDrawable(context, ResourceIds2.overlayBadge);
                if (overlay != null) {
                    overlay.mutate();
                    overlay.setBounds(0, 0, widthAndHeight, widthAndHeight);
                    overlay.draw(canvas);
                }

                // The second overlay follows the right-to-left layout when it is auto-mirrored.
                if (forDisplay) {
                    overlay = DrawableHelper.getDrawable(context, ResourceIds2.overlayBadgeMirrored);
                    if (overlay != null) {
                        overlay.mutate();
                        overlay.setBounds(0, 0, widthAndHeight, widthAndHeight);
                        // mirrored holds the value recorded by the last cache lookup. loadDrawable
                        // always looks up the cache before rendering, so this reflects the current
                        // direction.
                        DrawableCompat.setLayoutDirection(overlay,
                                overlay.isAutoMirrored() && mirrored
                                ? View.LAYOUT_DIRECTION_RTL : DrawableCompat.getLayoutDirection(overlay));
                        overlay.draw(canvas);
                    }
                }
            }

            // Wrap the bitmap in a drawable. Store it in the cache for later retrieval.
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Bounds are set so callers can draw the result without sizing it first.
            drawable.setBounds(0, 0, widthAndHeight, widthAndHeight);
            cacheDrawable(cacheKey, widthAndHeight, forDisplay, drawable);
            return drawable;
        }

        /**
         * Gets the cached flag drawable by key, size and mode. If the layout direction has changed, the whole
         * cache is cleared and nothing is returned.
         *
         * @param cacheKey The cache key used to identify the flag, by country code or file name.
         * @param widthAndHeight The size of the flag to retrieve from the cache.
         * @param forDisplay Selects the render variant with the second overlay.
         * @return The cached flag drawable, or {@code null} if the cache has no entry for the key, size, and mode.
         */
        Drawable getCachedDrawable(String cacheKey, int widthAndHeight, boolean forDisplay) {
            Context context = BoostApplication.getAppContext();
            Configuration config = context.getResources().getConfiguration();
            boolean currentMirror = ActivityUtils.isRtl(config);
            // On any direction change the whole cache, both modes included, is dropped. This
            // prevents a bitmap with the old overlay direction from being reused.
            if (currentMirror != mirrored) {
                mirrored = currentMirror;
                cache.clear();
                return null;
            }

            SparseArray<Pair<WeakReference<Drawable>, WeakReference<Drawable>>> sizeMap = cache.get(cacheKey);
            if (sizeMap != null) {
                Pair<WeakReference<Drawable>, WeakReference<Drawable>> pair = sizeMap.get(widthAndHeight);
                if (pair != null) {
                    Reference<Drawable> ref = forDisplay ? pair.second : pair.first;
                    if (ref != null) {
                        Drawable drawable = ref.get();
                        if (drawable != null) {
                            // The same instance goes to every caller for this key, size and mode,
                            // so the bounds are reset in case one caller changed them.
                            drawable.setBounds(0, 0, widthAndHeight, widthAndHeight);
                            return drawable;
                        }
                    }
                }
            }

            return null;
        }
    }
}
