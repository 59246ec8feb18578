package com.opera.max.util;

import com.opera.max.boost.BaseTimer.TimerLevel;

/**
 * The colors of the boost dial for each boost level, in a light and a dark shade: the dial blends
 * from the color of no boost to the level's color as it fills.
 */
public final class BoostLevels {

    private BoostLevels() {
    }

    private static int colorOf(TimerLevel level, boolean dark) {
        switch (level) {
            case LOW:
                return dark ? 0xFFB71C1C : 0xFFE53935;
            case MEDIUM:
                return dark ? 0xFFE65100 : 0xFFFB8C00;
            case HIGH:
                return dark ? 0xFF1B5E20 : 0xFF43A047;
            default:
                return dark ? 0xFF424242 : 0xFF9E9E9E;
        }
    }

    public static ColorMapper createColorMapper(TimerLevel level, boolean dark) {
        return new ColorMapper(colorOf(TimerLevel.OFF, dark), colorOf(level, dark));
    }

    /** Keeps the color that the level's dial shows at the given progress, whatever the progress. */
    public static ColorMapper createColorMapperFrom(int progress, TimerLevel level, boolean dark) {
        int color = createColorMapper(level, dark).colorAt(progress);
        return new ColorMapper(color, color);
    }

    public static ColorMapper getColorMapper(TimerLevel level, boolean dark) {
        return createColorMapper(level, dark);
    }

    public static ColorMapper getColorMapper(int progress, TimerLevel level, boolean dark) {
        return createColorMapperFrom(progress, level, dark);
    }
}
