package app.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.opera.max.BoostApplication;

import java.text.NumberFormat;

/**
 * Data amounts and times as the charts and cards show them: an amount is a number and its unit
 * ("1.5 MB"), and its styled form sets the unit smaller than the number.
 */
public abstract class ChartFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final float UNIT_SCALE = 0.6f;

    /** A text size relative to the text around it. */
    public static class ScaledSpan extends RelativeSizeSpan {
        public ScaledSpan(float proportion) {
            super(proportion);
        }
    }

    /** How the number and the unit of a styled amount are sized. */
    public static final class Style {
        final float numberScale;
        final float unitScale;

        Style(float numberScale, float unitScale) {
            this.numberScale = numberScale;
            this.unitScale = unitScale;
        }
    }

    public static Style createStyle(float numberScale, float unitScale) {
        return new Style(numberScale, unitScale);
    }

    /** The unit index that suits the amount: 1023 is in B, 1024 in KB. */
    private static int unitOf(long bytes) {
        int unit = 0;
        double value = Math.abs((double) bytes);
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit;
    }

    private static String number(double value, int maxDigits) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(maxDigits);
        format.setMinimumFractionDigits(0);
        return format.format(value);
    }

    /** An amount with at most the given digits after the point, e.g. 1572864 gives "1.5 MB". */
    public static String formatBytes(long bytes, int digits) {
        int unit = unitOf(bytes);
        return number(bytes / Math.pow(1024, unit), unit == 0 ? 0 : digits) + " " + UNITS[unit];
    }

    public static String formatBytes(long bytes) {
        return formatBytes(bytes, 1);
    }

    public static String format(long bytes) {
        return formatBytes(bytes);
    }

    public static String formatSize(long bytes) {
        return formatBytes(bytes);
    }

    public static String toValue(long bytes) {
        return formatBytes(bytes);
    }

    /** An amount as shown: a negative count (no data) shows as none. */
    public static long toDisplayValue(long bytes) {
        return Math.max(0L, bytes);
    }

    public static String toDisplayUnits(long bytes) {
        return formatBytes(bytes);
    }

    public static String toFormatted(long bytes) {
        return formatBytes(bytes);
    }

    public static String toDisplaySize(long bytes) {
        return formatBytes(bytes);
    }

    public static String toSizeInfo(long bytes) {
        return formatBytes(bytes);
    }

    /** A range in the unit of its end, e.g. 0 to 1048576 gives "0-1 MB". */
    public static String formatRange(long from, long to, int digits) {
        int unit = unitOf(to);
        double scale = Math.pow(1024, unit);
        int shown = unit == 0 ? 0 : digits;
        return number(from / scale, shown) + "-" + number(to / scale, shown) + " " + UNITS[unit];
    }

    public static String formatRange(long from, long to) {
        return formatRange(from, to, 1);
    }

    public static String formatValue(long from, long to, int digits) {
        return formatRange(from, to, digits);
    }

    public static String rangeOf(long from, long to, int digits) {
        return formatRange(from, to, digits);
    }

    public static String formatBytesRange(long from, long to, int digits) {
        return formatRange(from, to, digits);
    }

    public static String formatRangeWithDigits(long from, long to, int digits) {
        return formatRange(from, to, digits);
    }

    /** The part as a whole percent of the whole, e.g. 1 of 4 gives "25%"; a zero whole gives 0%. */
    public static String formatRatio(long part, long whole) {
        double ratio = whole > 0 ? (double) part / whole : 0;
        return NumberFormat.getPercentInstance().format(ratio);
    }

    /** The amount with its unit (the text after the last space) set smaller, when styled. */
    public static SpannableStringBuilder format(boolean styled, CharSequence text) {
        return style(text, styled ? new Style(1f, UNIT_SCALE) : null, null);
    }

    public static SpannableStringBuilder formatBytes(boolean styled, CharSequence text) {
        return format(styled, text);
    }

    public static SpannableStringBuilder styleText(boolean styled, CharSequence text) {
        return format(styled, text);
    }

    public static SpannableStringBuilder formatStyled(boolean styled, CharSequence text) {
        return format(styled, text);
    }

    public static SpannableStringBuilder formatSavedAmount(boolean styled, CharSequence text) {
        return format(styled, text);
    }

    public static SpannableStringBuilder formatSpanned(CharSequence text) {
        return format(true, text);
    }

    public static SpannableStringBuilder wrap(boolean styled, CharSequence text) {
        return format(styled, text);
    }

    public static SpannableStringBuilder formatUsage(boolean styled, CharSequence text) {
        return format(styled, text);
    }

    /** Styled, in bold when asked, in the colour. */
    public static SpannableStringBuilder formatWithColor(boolean styled, CharSequence text, boolean bold, int color) {
        SpannableStringBuilder sb = format(styled, text);
        sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** The amount sized by the style; the prefix, when given, goes before it. */
    public static SpannableStringBuilder formatValue(CharSequence prefix, long bytes, boolean bold, Style style) {
        SpannableStringBuilder sb = style(formatBytes(bytes), style, null);
        if (bold) {
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (prefix != null) {
            sb.insert(0, prefix);
        }
        return sb;
    }

    /** "+" before a gain and "-" before a loss; styled when asked. */
    public static CharSequence formatPrefixed(boolean positive, CharSequence text, boolean styled) {
        SpannableStringBuilder sb = format(styled, text);
        sb.insert(0, positive ? "+" : "-");
        return sb;
    }

    /** Appends the amount to the label, its unit set smaller, in the span when one is given. */
    public static void appendLabel(SpannableStringBuilder label, CharSequence text, CharacterStyle span) {
        int start = label.length();
        label.append(format(true, text));
        if (span != null) {
            label.setSpan(span, start, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The style of units: smaller than the number. */
    public static CharacterStyle unitStyle() {
        return new ScaledSpan(UNIT_SCALE);
    }

    /** Appends the amount with its unit in the unit style. */
    public static void append(SpannableStringBuilder sb, CharSequence text, CharacterStyle unitStyle) {
        sb.append(style(text, null, unitStyle));
    }

    private static SpannableStringBuilder style(CharSequence text, Style style, CharacterStyle unitStyle) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int space = text.toString().lastIndexOf(' ');
        if (style != null) {
            int numberEnd = space >= 0 ? space : sb.length();
            if (style.numberScale != 1f && numberEnd > 0) {
                sb.setSpan(new ScaledSpan(style.numberScale), 0, numberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            unitStyle = space >= 0 ? new ScaledSpan(style.unitScale) : null;
        }
        if (unitStyle != null && space >= 0) {
            sb.setSpan(unitStyle, space + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    // ----- times

    /** How long before the base time the time was, e.g. "5 minutes ago". */
    public static String formatElapsed(long time, long baseTime) {
        return DateUtils.getRelativeTimeSpanString(time, baseTime, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Whether a time is better shown as a clock time: a day or more ago, or when no relative text came. */
    public static boolean needsAbsoluteTime(long time, String relativeText) {
        return StringUtils.isEmpty(relativeText) || System.currentTimeMillis() - time >= DateUtils.DAY_IN_MILLIS;
    }

    public static String formatAbsoluteTime(long time) {
        return DateUtils.formatDateTime(BoostApplication.getAppContext(), time,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatTimeRange(long start, long end) {
        return DateUtils.formatDateRange(BoostApplication.getAppContext(), start, end,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
