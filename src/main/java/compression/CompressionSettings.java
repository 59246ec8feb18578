package compression;

/**
 * How hard images, video and audio are compressed.
 */
public final class CompressionSettings {
    public enum Level {
        Off,
        Low,
        Medium,
        High
    }
}
