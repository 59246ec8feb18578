package com.opera.max.util;

/**
 * Maps a dial's progress (0 to 100) to a color, blending from the color at 0 to the color at 100.
 */
public class ColorMapper {

    private final int emptyColor;
    private final int fullColor;

    public ColorMapper(int emptyColor, int fullColor) {
        this.emptyColor = emptyColor;
        this.fullColor = fullColor;
    }

    public int colorAt(int progress) {
        return InterpolationUtils.blendColors(Math.max(0, Math.min(100, progress)) / 100f, emptyColor, fullColor);
    }

    public int getColor(int progress) {
        return colorAt(progress);
    }
}
