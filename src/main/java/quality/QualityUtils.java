/*
 * Packs and unpacks the three levels of a quality setting as an array: index 0 image, 1 video, 2
 * audio.
 */
package quality;

import compression.CompressionSettings;

/**
 * The three compression levels of a quality setting, image, video and audio, in that order.
 */
public final class QualityUtils {
    private QualityUtils() {
    }

    /**
     * A new array on each call, so a caller may change it freely.
     */
    public static CompressionSettings.Level[] levels(CompressionSettings.Level image, CompressionSettings.Level video, CompressionSettings.Level audio) {
        return new CompressionSettings.Level[]{image, video, audio};
    }

    /**
     * Each getter reads a fixed index and throws on an array shorter than three.
     */
    public static CompressionSettings.Level getImageLevel(CompressionSettings.Level[] levels) {
        return levels[0];
    }

    public static CompressionSettings.Level getVideoLevel(CompressionSettings.Level[] levels) {
        return levels[1];
    }

    public static CompressionSettings.Level getAudioLevel(CompressionSettings.Level[] levels) {
        return levels[2];
    }
}
