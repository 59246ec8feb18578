package app.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the readers that work on the app's configuration values, and starts each one as it is
 * added.
 */
public final class JsonValues {
    public interface JsonValueReader {
        void start();

        void stop();
    }

    private static JsonValues instance;
    private final List<JsonValueReader> readers = new ArrayList<>();

    private JsonValues() {
    }

    public static synchronized JsonValues getInstance() {
        if (instance == null) {
            instance = new JsonValues();
        }
        return instance;
    }

    public void addReader(JsonValueReader reader) {
        readers.add(reader);
        reader.start();
    }
}
