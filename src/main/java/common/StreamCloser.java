package common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams, readers and writers without caring whether that fails.
 */
public abstract class StreamCloser {

    /** A null closeable is ignored; a failure to close is swallowed. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException e) {
                // Nothing left to do with a stream that won't close.
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        close(closeable);
    }
}
