package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.opera.max.BoostApplication;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The app's string helpers: null-safe tests and comparisons, the one text format in which the
 * app stores records, placeholder replacement in styled text, and number formats.
 * <p>
 * Stored records: fields joined by ','; '\' escapes ',' and '\' inside a field, and a null field
 * is written "\0". A record is read back by split(String) into the same fields; versioned
 * records carry the version as field 0.
 */
public abstract class StringUtils {
    private static final char FIELD_SEPARATOR = ',';
    private static final char ESCAPE = '\\';
    private static final String NULL_FIELD = "\\0";

    /** Something that writes itself as a record (one of the two names is given). */
    public interface Encodable {
        default String encode() {
            return serialize();
        }

        default String serialize() {
            return encode();
        }
    }

    public interface Serializer {
        String serialize();
    }

    public interface Serializable {
        String serialize();
    }

    /** Counted texts of the app's statistics, each a plural resource whose text takes the count. */
    public enum FormatStyle {
        AdsBlocked("ads_blocked_count"),
        ImagesBlocked("images_blocked_count"),
        RequestsProtected("requests_protected_count"),
        AdTrackersBlocked("ad_trackers_blocked_count"),
        LeaksPrevented("leaks_prevented_count"),
        SamungMaxProtectedRequestsInApps("protected_requests_in_apps_count");

        private final String pluralName;

        FormatStyle(String pluralName) {
            this.pluralName = pluralName;
        }

        /** The plural resource of this text: R.plurals under pluralName. */
        int getPluralId(Context context) {
            return context.getResources().getIdentifier(pluralName, "plurals", context.getPackageName());
        }
    }

    // ----- null, empty and equality

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean hasItems(Collection<?> list) {
        return isNotEmpty(list);
    }

    public static boolean isValidList(Collection<?> list) {
        return isNotEmpty(list);
    }

    /** Null-safe equality; two char sequences are equal when their texts are. */
    public static boolean equals(Object a, Object b) {
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return TextUtils.equals((CharSequence) a, (CharSequence) b);
        }
        return Objects.equals(a, b);
    }

    /** Whether the app's package is the given one. */
    public static boolean matchesPackage(String ownPackage, String packageName) {
        return equals(ownPackage, packageName);
    }

    public static String nullIfEmpty(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String nullIfBlank(String s) {
        return isBlank(s) ? null : s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String trimToNull(String s) {
        return s == null ? null : nullIfEmpty(s.trim());
    }

    /** Trimmed, and null when nothing is left. */
    public static String normalize(String s) {
        return trimToNull(s);
    }

    /** A class name as the usage events give it, trimmed; a name starting with '.' gets no package. */
    public static String normalizeClassName(String className) {
        String name = trimToNull(className);
        return name != null && name.startsWith(".") ? name.substring(1) : name;
    }

    /** The URL with a lower-case scheme and host and no trailing '/'. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        Uri.Builder builder = uri.buildUpon();
        if (scheme != null) {
            builder.scheme(scheme.toLowerCase(Locale.ROOT));
        }
        if (host != null) {
            String userInfo = uri.getEncodedUserInfo();
            String authority = (userInfo != null ? userInfo + "@" : "")
                    + host.toLowerCase(Locale.ROOT) + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
            builder.encodedAuthority(authority);
        }
        String result = builder.build().toString();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /** Whether two URLs share scheme, host and port. */
    public static boolean isSameOrigin(String a, String b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        Uri ua = Uri.parse(a);
        Uri ub = Uri.parse(b);
        return equals(lower(ua.getScheme()), lower(ub.getScheme()))
                && equals(lower(ua.getHost()), lower(ub.getHost()))
                && ua.getPort() == ub.getPort();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String resolveString(int resId) {
        return BoostApplication.getAppContext().getString(resId);
    }

    // ----- values as stored text

    public static String toStringOrNull(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }

    public static String nameOf(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /** The constant of that name, or null for null or an unknown name. */
    public static <E extends Enum<E>> E parseEnum(String name, Class<E> type) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** An enum constant written as a JSON string ("NAME"), or as its bare name. */
    public static <E extends Enum<E>> E fromJson(String json, Class<E> type) {
        String name = trimToNull(json);
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        return parseEnum(name, type);
    }

    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    public static boolean parseBoolean(String s) {
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    // ----- records

    /** A record of the given fields (the version, when there is one, is the first). */
    public static String join(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(FIELD_SEPARATOR);
            }
            appendField(sb, fields[i]);
        }
        return sb.toString();
    }

    public static String join(String first, String second) {
        return join(new Object[] {first, second});
    }

    /** Plain text: the parts with the separator between them, e.g. "3/10". */
    public static String join(String separator, String first, String second) {
        return first + separator + second;
    }

    public static String join(Collection<?> fields) {
        return join(toFields(fields));
    }

    public static String join(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String pack(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String serialize(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String serializeVersioned(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String joinVersioned(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String encodeVersioned(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String encode(int version, Object... fields) {
        return join(withVersion(version, fields));
    }

    public static String joinFields(Object... fields) {
        return join(fields);
    }

    /** A record of the items, each written by its own encode() or serialize(). */
    public static String joinList(Collection<?> items) {
        return join(toFields(items));
    }

    public static String joinList(String[] items) {
        return join((Object[]) items);
    }

    public static String joinAll(Collection<?> items) {
        return joinList(items);
    }

    public static String joinStrings(Collection<?> items) {
        return joinList(items);
    }

    public static String encodeList(Collection<?> items) {
        return joinList(items);
    }

    /** The fields of a record; null or "" give none. The list may be changed. */
    public static List<String> split(String record) {
        List<String> fields = new ArrayList<>();
        if (isEmpty(record)) {
            return fields;
        }
        StringBuilder field = new StringBuilder();
        boolean isNull = false;
        for (int i = 0; i < record.length(); i++) {
            char c = record.charAt(i);
            if (c == ESCAPE && i + 1 < record.length()) {
                char next = record.charAt(++i);
                if (next == '0') {
                    isNull = true;
                } else {
                    field.append(next);
                }
            } else if (c == FIELD_SEPARATOR) {
                fields.add(isNull ? null : field.toString());
                field.setLength(0);
                isNull = false;
            } else {
                field.append(c);
            }
        }
        fields.add(isNull ? null : field.toString());
        return fields;
    }

    public static List<String> splitList(String record) {
        return split(record);
    }

    /** A field of a record as split() gives it: already decoded. */
    public static String decode(String field) {
        return field;
    }

    public static String unescape(String field) {
        return field;
    }

    /** A value for text that the caller joins with a separator absent from it; null is "". */
    public static String escape(String value) {
        return nullToEmpty(value);
    }

    public static boolean isVersion1(List<String> fields) {
        return isVersion(fields, 1);
    }

    public static boolean isVersion2(List<String> fields) {
        return isVersion(fields, 2);
    }

    private static boolean isVersion(List<String> fields, int version) {
        return isNotEmpty(fields) && Integer.toString(version).equals(fields.get(0));
    }

    /**
     * Plain text split at a separator, e.g. "a;;b" at ';'. Empty parts stay only when keepEmpty
     * is set, and never at the end; null gives no parts. The list may be changed.
     */
    public static List<String> split(String s, char separator, boolean keepEmpty) {
        List<String> parts = new ArrayList<>();
        if (s == null) {
            return parts;
        }
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(start, i);
                if (keepEmpty || !part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        while (!parts.isEmpty() && parts.get(parts.size() - 1).isEmpty()) {
            parts.remove(parts.size() - 1);
        }
        return parts;
    }

    public static List<String> splitList(String s, char separator, boolean keepEmpty) {
        return split(s, separator, keepEmpty);
    }

    private static Object[] withVersion(int version, Object[] fields) {
        Object[] all = new Object[fields.length + 1];
        all[0] = version;
        System.arraycopy(fields, 0, all, 1, fields.length);
        return all;
    }

    private static Object[] toFields(Collection<?> items) {
        if (items == null) {
            return new Object[0];
        }
        List<Object> fields = new ArrayList<>(items.size());
        for (Object item : items) {
            if (item instanceof Encodable) {
                fields.add(((Encodable) item).encode());
            } else if (item instanceof Serializer) {
                fields.add(((Serializer) item).serialize());
            } else if (item instanceof Serializable) {
                fields.add(((Serializable) item).serialize());
            } else {
                fields.add(item);
            }
        }
        return fields.toArray();
    }

    private static void appendField(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append(NULL_FIELD);
            return;
        }
        String text = toStringOrNull(value);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ESCAPE || c == FIELD_SEPARATOR) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
    }

    // ----- placeholders in styled text

    /**
     * Puts the value in place of the first placeholder (or after the text when there is none)
     * and styles the inserted value with each span.
     */
    public static SpannableStringBuilder replacePlaceholder(SpannableStringBuilder text, String placeholder,
            CharSequence value, Object... spans) {
        CharSequence inserted = value == null ? "" : value;
        int start = text.toString().indexOf(placeholder);
        if (start >= 0) {
            text.replace(start, start + placeholder.length(), inserted);
        } else {
            start = text.length();
            text.append(inserted);
        }
        int end = start + inserted.length();
        for (Object span : spans) {
            if (span != null && end > start) {
                text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /** Puts the drawable, at its own size, at the start of the text. */
    public static void insertDrawable(Context context, SpannableStringBuilder text, Drawable drawable, int verticalAlignment) {
        if (drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        text.insert(0, " ");
        text.setSpan(new ImageSpan(drawable, verticalAlignment), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Puts the drawable, at its own size, after the text. */
    public static void appendIcon(Context context, SpannableStringBuilder text, Drawable drawable, int verticalAlignment) {
        if (drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        int start = text.length();
        text.append(' ');
        text.setSpan(new ImageSpan(drawable, verticalAlignment), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // ----- numbers

    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    public static String formatNumber(double value) {
        return NumberFormat.getInstance().format(value);
    }

    public static String formatCount(long count) {
        return formatNumber(count);
    }

    public static String toDisplayCount(long count) {
        return formatNumber(count);
    }

    public static String countToString(long count) {
        return formatNumber(count);
    }

    /** The count as a plural quantity (counts beyond int hold at its maximum). */
    public static int getQuantity(long count) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, count));
    }

    /** Large counts shortened to thousands (K) and millions (M), e.g. 12,345 gives "12.3K". */
    public static String formatShortNumber(long value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(1);
        if (Math.round(Math.abs(value) / 100.0) >= 10000L) {
            return format.format(value / 1000000.0) + "M";
        }
        if (Math.abs(value) >= 10000L) {
            return format.format(value / 1000.0) + "K";
        }
        return formatNumber(value);
    }

    /** A whole percent, e.g. 42 gives "42%". */
    public static String formatPercent(int percent) {
        return NumberFormat.getPercentInstance().format(percent / 100.0);
    }

    /** A ratio as a percent, e.g. 0.42 gives "42%". */
    public static String formatPercent(double ratio) {
        return NumberFormat.getPercentInstance().format(ratio);
    }

    public static String percentText(int percent) {
        return formatPercent(percent);
    }

    /** A signed percent of a price or discount, e.g. -20 gives "-20%". */
    public static String formatAmount(int percent) {
        return formatPercent(percent);
    }

    public static String formatDiscount(int percent) {
        return formatPercent(percent);
    }

    public static String formatDuration(int percent) {
        return formatPercent(percent);
    }

    // ----- counted texts

    /** The style's text for the quantity, its %1$s replaced by the styled value. */
    public static CharSequence formatWithStyle(Context context, FormatStyle style, int quantity, CharSequence value) {
        return formatStyled(context.getResources(), context, style, quantity, value, null);
    }

    public static CharSequence formatCount(Context context, FormatStyle style, int quantity, CharSequence value) {
        return formatWithStyle(context, style, quantity, value);
    }

    /** The style's text for the value; the count, a formatted number, picks the plural. */
    public static CharSequence buildStatsText(Context context, FormatStyle style, CharSequence value, CharSequence count) {
        int quantity;
        try {
            quantity = NumberFormat.getInstance().parse(count.toString()).intValue();
        } catch (java.text.ParseException e) {
            quantity = 0;
        }
        return formatWithStyle(context, style, quantity, value);
    }

    public static CharSequence formatStyled(Context context, FormatStyle style, CharSequence value, int quantity) {
        return formatWithStyle(context, style, quantity, value);
    }

    /** Like formatWithStyle, for texts with a second value at %2$s. */
    public static CharSequence getFormattedText(Context context, FormatStyle style, int quantity, int secondQuantity,
            CharSequence value, CharSequence secondValue) {
        return formatStyled(context.getResources(), context, style, quantity, value, secondValue);
    }

    private static CharSequence formatStyled(Resources resources, Context context, FormatStyle style, int quantity,
            CharSequence value, CharSequence secondValue) {
        SpannableStringBuilder text = new SpannableStringBuilder(
                resources.getQuantityText(style.getPluralId(context), quantity));
        String first = text.toString().contains("%1$s") ? "%1$s" : "%s";
        replacePlaceholder(text, first, value);
        if (secondValue != null) {
            replacePlaceholder(text, "%2$s", secondValue);
        }
        return text;
    }
}
