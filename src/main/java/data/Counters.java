package data;

/**
 * The three compression levels that a web app's settings keep, as index values (see
 * SettingsFacade.indexOfLevel): image, video and audio, in the order they are stored.
 */
public final class Counters {
    /** The level index of CompressionSettings.Level.High, which a new web app starts with. */
    public static final int DEFAULT_LEVEL = 3;

    public final int image;
    public final int video;
    public final int audio;

    private Counters(int image, int video, int audio) {
        this.image = image;
        this.video = video;
        this.audio = audio;
    }

    public static Counters of(int image, int video, int audio) {
        return new Counters(image, video, audio);
    }

    public static Counters defaults() {
        return of(DEFAULT_LEVEL, DEFAULT_LEVEL, DEFAULT_LEVEL);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Counters)) {
            return false;
        }
        Counters other = (Counters) o;
        return image == other.image && video == other.video && audio == other.audio;
    }

    @Override
    public int hashCode() {
        return (image * 31 + video) * 31 + audio;
    }
}
