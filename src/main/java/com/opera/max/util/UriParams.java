/*
 * Parses links in one accepted URI scheme and reads their query parameters as timeline mode and
 * granularity, turning any failure into null or the caller's default.
 */
package com.opera.max.util;

import android.net.Uri;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelineStyles;

import app.ui.StringUtils;

public abstract class UriParams {
    public static Uri parseOperamaxUri(String uri) {
        // Returns null for a null string, a string that fails to parse, or any scheme other than
        // "operamax".
        if (uri == null) return null;
        try {
            Uri p = Uri.parse(uri);
            if ("operamax".equals(p.getScheme())) return p;
        } catch (Exception ignore) {}
        return null;
    }

    public static Uri parse(String uri) {
        return parseOperamaxUri(uri);
    }

    public static String getParameter(Uri uri, String name) {
        return getQueryParam(uri, name);
    }

    public static DataMode getDataMode(Uri uri, DataMode defaultValue) {
        return parseMode(uri, defaultValue);
    }

    public static String getQueryParam(Uri uri, String name) {
        try {
            // getQueryParameter throws for opaque URIs such as "scheme:x" and for a null uri; both
            // cases give null here.
            return uri.getQueryParameter(name);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static DataMode parseMode(Uri uri, DataMode defaultValue) {
        final String mode = getQueryParam(uri, "mode");
        // E.g. a query of "?mode=wifi" gives Wifi, and a missing or unknown mode gives
        // defaultValue.
        return StringUtils.equals(mode, "wifi") ? DataMode.Wifi :
                StringUtils.equals(mode, "mobile") ? DataMode.Mobile :
                        defaultValue;
    }

    public static TimelineStyles.Granularity parseFormat(
            Uri uri, TimelineStyles.Granularity defaultValue) {
        final String format = getQueryParam(uri, "format");
        // Works the same way for format: "daily" or "monthly", and anything else, or nothing,
        // gives defaultValue.
        return StringUtils.equals(format, "daily") ?
                TimelineStyles.Granularity.DAILY :
                StringUtils.equals(format, "monthly") ?
                        TimelineStyles.Granularity.MONTHLY :
                        defaultValue;
    }
}
