package com.opera.max.util;

/**
 * Linear steps between two values: fraction 0 gives the first and 1 the second.
 */
public final class InterpolationUtils {

    private InterpolationUtils() {
    }

    public static int lerp(float fraction, int from, int to) {
        return Math.round(from + (to - from) * fraction);
    }

    /** Blends two packed ARGB colors, channel by channel. */
    public static int blendColors(float fraction, int from, int to) {
        return lerp(fraction, from >>> 24, to >>> 24) << 24
                | lerp(fraction, (from >> 16) & 0xff, (to >> 16) & 0xff) << 16
                | lerp(fraction, (from >> 8) & 0xff, (to >> 8) & 0xff) << 8
                | lerp(fraction, from & 0xff, to & 0xff);
    }
}
