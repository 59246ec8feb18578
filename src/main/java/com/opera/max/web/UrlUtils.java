package com.opera.max.web;

import android.net.Uri;

import app.ui.StringUtils;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers of the managers for hosts, addresses, package names and SSIDs; the plain string
 * ones hand on to StringUtils.
 */
public final class UrlUtils {
    /** A DNS label: letters, digits and inner hyphens, 1 to 63 characters. */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private UrlUtils() {
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean areEqual(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isSame(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean equalsNullSafe(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static String trimToNull(String s) {
        return StringUtils.trimToNull(s);
    }

    public static List<String> split(String s, char separator, boolean keepEmpty) {
        return StringUtils.split(s, separator, keepEmpty);
    }

    /** Both names given and equal. */
    public static boolean isSamePackage(String a, String b) {
        return !isEmpty(a) && a.equals(b);
    }

    /** The default locale names a language. */
    public static boolean isLocaleReady() {
        return !isEmpty(Locale.getDefault().getLanguage());
    }

    /**
     * The host of a URL or of a bare host name ("example.com/path" gives "example.com"), in
     * lower case; null when there is none.
     */
    public static String getHost(String value) {
        if (isBlank(value)) return null;
        String s = value.trim();
        if (!s.contains("://")) s = "http://" + s;
        String host = Uri.parse(s).getHost();
        return isEmpty(host) ? null : host.toLowerCase(Locale.US);
    }

    /**
     * The textual form of a numeric address, with an IPv6 scope ("%wlan0") dropped; null for
     * anything that is not a numeric address.
     */
    public static String normalizeAddress(String address) {
        if (isBlank(address)) return null;
        String s = address.trim();
        int scope = s.indexOf('%');
        if (scope >= 0) s = s.substring(0, scope);
        if (!s.matches("[0-9.]+") && !s.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) return null;
        try {
            return InetAddress.getByName(s).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** The label in lower case when it is a valid DNS label, else null. */
    public static String toValidLabel(String label) {
        if (label == null || !LABEL.matcher(label).matches()) return null;
        return label.toLowerCase(Locale.US);
    }

    /** An SSID as Wi-Fi reports it, "\"home\"", without its quotes. */
    public static String stripQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
