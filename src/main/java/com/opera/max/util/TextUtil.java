/*
 * Text helpers built on StringUtils: two ImageSpan variants, one leaving line height to the text
 * and one centring its image on the text, plus percent formatting, delimiter splitting, link
 * marking between markers and number parsing that returns null on failure. formatPercent truncates
 * to a chosen number of decimals and returns a PercentResult. percentagePair reuses that result's
 * scaled value and scale to make the second share the exact complement of the first, so the pair
 * always adds up to 100%. The methods keep no state, but appendIconSpan and highlightBetween edit
 * the builder passed in.
 */
package com.opera.max.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.util.Pair;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.ActivityUtils;
import app.ui.LinkSpan;
import app.ui.StringUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public abstract class TextUtil extends StringUtils {

    /**
     * ImageSpan whose size comes only from the image width; in right-to-left configurations the
     * drawable object passed in is itself given direction 1, so any span sharing that drawable
     * shares the setting.
     */
    public static class TintedImageSpan extends ImageSpan {
        public TintedImageSpan(Context context, Drawable drawable, int verticalAlignment) {
            super(drawable, verticalAlignment);
            // Mirror the icon for right-to-left layouts
            if (ActivityUtils.isRtl(context.getResources().getConfiguration()))
                DrawableCompat.setLayoutDirection(drawable, 1);
        }

        /**
         * Passing null font metrics to the superclass means the span reports only its width and
         * leaves ascent and descent to the surrounding text, so a tall icon does not make the line
         * taller.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return super.getSize(paint, text, start, end, null);
        }
    }

    /**
     * ImageSpan that centres its drawable on the vertical middle of the text and keeps the
     * drawable through a weak reference between measurements.
     */
    public static class CachedBoundsImageSpan extends ImageSpan {
        /**
         * Null until the first getSize; the garbage collector may clear it when nothing else holds
         * the drawable, after which getCachedDrawable fetches the drawable again.
         */
        private WeakReference drawableRef;

        public CachedBoundsImageSpan(Drawable d) {
            this(d, 0);
        }

        public CachedBoundsImageSpan(Drawable d, int verticalAlignment) {
            super(d, verticalAlignment);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable drawable = getCachedDrawable();
            // The drawable must already have bounds; the width is bounds.right, so a left offset
            // widens the span, for example bounds from 2 to 22 give 22, not 20.
            Rect drawableBounds = drawable.getBounds();

            // Center the image vertically on the text line
            if (fm != null) {
                Paint.FontMetricsInt paintFm = paint.getFontMetricsInt();
                // Example: ascent -30 and descent 10 give a centre of -30 + 40 / 2 = -10; a
                // 20-pixel image then gets ascent -20 and bottom 0, and integer halving makes a
                // 21-pixel image reserve only 20.
                int vertCenter = paintFm.ascent + (paintFm.descent - paintFm.ascent) / 2;
                int imageHeight = drawableBounds.bottom - drawableBounds.top;
                fm.ascent = vertCenter - imageHeight / 2;
                // top and bottom are set equal to ascent and descent, so the reserved line space
                // is exactly the image's extent around the centre.
                fm.top = fm.ascent;
                fm.bottom = vertCenter + imageHeight / 2;
                fm.descent = fm.bottom;
            }

            return drawableBounds.right;
        }

        /**
         * Returns the cached drawable, or calls getDrawable again when the reference is absent or
         * cleared and caches the new result.
         */
        private Drawable getCachedDrawable() {
            Reference ref = drawableRef;
            Drawable drawable = null;
            if (ref != null)
                drawable = (Drawable) ref.get();
            if (drawable == null) {
                drawable = getDrawable();
                drawableRef = new WeakReference(drawable);
            }
            return drawable;
        }
    }

    /**
     * Upper-cases only the first UTF-16 char with the given locale and leaves the rest as is, so
     * "max data" becomes "Max data"; null and empty strings come back unchanged.
     */
    public static String capitalizeFirst(String str, Locale locale) {
        String result = str;
        if (result != null) {
            int len = result.length();
            if (len > 0)
                result = result.substring(0, 1).toUpperCase(locale) + result.substring(1);
        }
        return result;
    }

    /**
     * Looks for the ASCII percent sign first and tries U+066A, the Arabic percent sign, only when
     * no ASCII sign is found; gives -1 for null or when neither occurs.
     */
    public static int indexOfPercent(String str) {
        int result = -1;
        if (str != null) {
            result = str.indexOf('%');
            if (result < 0)
                result = str.indexOf('\u066a');
        }
        return result;
    }

    public static void appendIconSpan(Context context, SpannableStringBuilder str, Drawable iconDrawable, int alignment) {
        // Inserts at the start of the builder, not the end: a zero-width space when the builder is
        // empty, otherwise two no-break spaces, the first covered by the icon span and the second
        // leaving a gap before the text.
        str.insert(0, str.length() == 0 ? "\u200b" : "\u00A0\u00A0");

        // With a null drawable the placeholder characters are still inserted, just without an
        // image over them.
        if (iconDrawable != null) {
            TintedImageSpan iconSpan = new TintedImageSpan(context, iconDrawable, alignment);
            str.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static String replaceSpacesWithNbsp(String str) {
        // Only U+0020 is replaced, so tabs and other whitespace can still break the line.
        return str.replace(" ", "\u00a0");
    }

    /**
     * Returns the zero-based segmentIndex-th non-empty piece, or null if there are fewer. Trace
     * for "a,,b,c" with "," and index 1: "a" is segment 0, the empty piece at position 2 is
     * skipped, and "b" is returned.
     */
    public static String getDelimitedSegment(String str, int segmentIndex, String delimiter) {
        String result = null;
        int len = delimiter.length();
        int pos = 0;
        int segmentPos = 0;
        int index;
        // Empty segments between adjacent delimiters are not counted
        while ((index = str.indexOf(delimiter, pos)) >= 0) {
            if (index > pos) {
                if (segmentPos == segmentIndex) {
                    result = str.substring(pos, index);
                    break;
                }
                segmentPos++;
            }
            pos = index + len;
        }
        // The text after the last delimiter counts as the final segment even when it is empty, so
        // "a," with index 1 yields "" while an empty piece between two delimiters is never
        // returned.
        if (result == null && segmentPos == segmentIndex)
            result = str.substring(pos);
        return result;
    }

    /**
     * percent is on a 0 to 100 scale. The magnitude of minDecimals sets the fraction digits, and a
     * negative value also forces them so trailing zeros stay. From 100 upward one digit is
     * dropped, so 100.5 with 1 becomes "100%".
     */
    public static PercentResult formatPercent(double percent, int minDecimals) {
        int fractionalDigits = Math.abs(minDecimals);
        if (Math.abs(percent) >= 100D && fractionalDigits != 0) {
            fractionalDigits--;
            // Keeps the sign of minDecimals, because that sign decides below whether the digits
            // are forced.
            if (minDecimals >= 0)
                minDecimals = fractionalDigits;
            else
                minDecimals = -fractionalDigits;
        }

        long scale = (long) Math.pow(10, fractionalDigits);
        // The cast truncates toward zero instead of rounding: 12.349 with two digits gives 1234
        // and "12.34%", and this same scaled value and scale go back to the caller.
        long scaledPercent = (long) (percent * scale);
        double trimmedPercent = 1.0 * (double) scaledPercent / scale;
        // The default locale's percent format multiplies by 100, hence the division by 100 below;
        // separators and sign placement follow that locale.
        NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMaximumFractionDigits(fractionalDigits);
        if (minDecimals < 0)
            formatter.setMinimumFractionDigits(fractionalDigits);
        String text = formatter.format(trimmedPercent / 100D);
        return new PercentResult(text, scaledPercent, scale);
    }

    /**
     * Same result as formatPercent; the returned text still carries a percent sign.
     */
    public static PercentResult formatNumber(double percent, int minDecimals) {
        return formatPercent(percent, minDecimals);
    }

    /** A ratio (0 to 1) as a whole percent. */
    public static String formatRatio(double ratio) {
        // Truncates to a whole percent: 0.256 gives "25%" and 0.999 gives "99%".
        return formatPercent(ratio * 100D, 0).text;
    }

    /**
     * Signs are dropped from both inputs, and two zeros give the formatted zero on both sides.
     * Example with 1, 2 and minDecimals 1: the first share is 333 tenths, "33.3%", and the second
     * is 1000 - 333 = 667 tenths, "66.7%".
     */
    public static Pair percentagePair(long value1, long value2, int minDecimals) {
        if (value1 < 0)
            value1 = -value1;
        if (value2 < 0)
            value2 = -value2;
        long total = value1 + value2;
        if (total == 0) {
            String percentString = formatPercent(0, minDecimals).text;
            return Pair.create(percentString, percentString);
        }

        // The second percentage is the remainder of the first, so both add up to 100%
        PercentResult pct1 = formatPercent(value1 * 100D / total, minDecimals);
        long pct2ScaledWhole = pct1.scale * 100 - pct1.scaledValue;
        // Math.nextUp moves the quotient up by one step, guarding against the truncating multiply
        // in formatPercent losing the last digit when the division lands just below the exact
        // decimal.
        PercentResult pct2 = formatPercent(Math.nextUp(pct2ScaledWhole * 1D / pct1.scale), minDecimals);

        return Pair.create(pct1.text, pct2.text);
    }

    /**
     * Null content gives null and no styles gives the plain String without spans; otherwise each
     * style covers the whole text, exclusive at both ends so text inserted later at the edges
     * stays unstyled.
     */
    public static CharSequence applyStyles(String content, CharacterStyle... styles) {
        if (content == null)
            return null;

        if (styles == null || styles.length == 0)
            return content;

        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        for (CharacterStyle style : styles) {
            ssb.setSpan(style, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }

    /**
     * Text made only of whitespace counts as non-empty.
     */
    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null and unparsable input both give null; Float.parseFloat accepts surrounding whitespace,
     * unlike the integer parsers below.
     */
    public static Float parseFloatOrNull(String s) {
        if (s != null) {
            try {
                return Float.parseFloat(s);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }

    /**
     * Out-of-range values such as 2147483648 also give null, and so does " 5" because of its
     * space.
     */
    public static Integer parseIntOrNull(String s) {
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }

    /**
     * Same rule for long: null, malformed or out-of-range text gives null.
     */
    public static Long parseLongOrNull(String s) {
        if (s != null) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException nfe) {
            }
        }
        return null;
    }

    /**
     * Holds the formatted text plus the truncated percent times scale, for example "12.34%", 1234
     * and 100; percentagePair uses the last two to derive the complement.
     */
    public static class PercentResult {
        public final String text;
        public final long scaledValue;
        public final long scale;

        public PercentResult(String text, long scaledValue, long scale) {
            this.text = text;
            this.scaledValue = scaledValue;
            this.scale = scale;
        }
    }

    /**
     * Only the first startDelim and the first endDelim after it are handled. Both are removed and the text
     * between them becomes a link. If endDelim is absent after removing startDelim, the start
     * marker stays deleted and no link is added.
     */
    public static void highlightBetween(SpannableStringBuilder text, String url, String startDelim, String endDelim) {
        // Any empty argument leaves the text unchanged.
        if (text.toString().isEmpty() || url.isEmpty() || startDelim.isEmpty() || endDelim.isEmpty()) {
            return;
        }

        // Each search uses a fresh toString() because the builder is edited between the searches.
        int start = text.toString().indexOf(startDelim);
        if (start >= 0) {
            text.delete(start, start + startDelim.length());

            // The end marker is searched from the start position, so one placed before the start
            // marker is not matched. Example: "Read [terms] now" with "[" and "]" ends as "Read
            // terms now" with "terms" linked.
            int end = text.toString().indexOf(endDelim, start);
            // end is 0 only when both markers sat together at the very start; in that case the end
            // marker stays in the text and no link is set.
            if (end > 0) {
                text.delete(end, end + endDelim.length());

                LinkSpan span = new LinkSpan(url);
                text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Splits on a single char and keeps each token that parses as an int; empty and non-numeric
     * tokens are skipped and repeats collapse, so "1,2,x,,2" gives {1, 2} in no particular order.
     */
    public static Set parseIntSet(String str, char separator) {
        Set result = new HashSet();
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(separator);
        splitter.setString(str);
        Iterator iterator = splitter.iterator();
        while (iterator.hasNext()) {
            String val = (String) iterator.next();
            Integer intVal = null;
            try {
                intVal = Integer.parseInt(val);
            } catch (NumberFormatException e) {
            }
            if (intVal != null)
                result.add(intVal);
        }
        return result;
    }

    /**
     * Two nulls count as equal; otherwise s1.equals decides, so a String and a spanned text with
     * the same characters compare as unequal.
     */
    public static boolean equalsNullable(CharSequence s1, CharSequence s2) {
        return (s1 == null && s2 == null) ||
                (s1 != null && s2 != null && s1.equals(s2));
    }
}
