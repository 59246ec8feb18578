package levels;

import compression.CompressionSettings;

/**
 * The compression levels of a web app's settings as entries of a media kind and its level. A kind
 * with no entry is at CompressionSettings.Level.High, where a new web app starts.
 */
public final class LevelTable {
    public static final int IMAGE = 0;
    public static final int VIDEO = 1;
    public static final int AUDIO = 2;

    public static final class Entry {
        public final int kind;
        public final CompressionSettings.Level level;

        public Entry(int kind, CompressionSettings.Level level) {
            this.kind = kind;
            this.level = level;
        }
    }

    private LevelTable() {
    }

    public static CompressionSettings.Level getImageLevel(Entry[] entries) {
        return find(entries, IMAGE);
    }

    public static CompressionSettings.Level getVideoLevel(Entry[] entries) {
        return find(entries, VIDEO);
    }

    public static CompressionSettings.Level getAudioLevel(Entry[] entries) {
        return find(entries, AUDIO);
    }

    private static CompressionSettings.Level find(Entry[] entries, int kind) {
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry.kind == kind) {
                    return entry.level;
                }
            }
        }
        return CompressionSettings.Level.High;
    }
}
