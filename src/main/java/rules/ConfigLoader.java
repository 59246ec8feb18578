package rules;

import android.util.JsonReader;

import com.opera.max.BoostApplication;
import com.opera.max.util.Logger;
import com.opera.max.util.MainThread;
import com.opera.max.util.ServerConnection.ConnectionTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads a JSON config for a connection target: the bundled resource first, when one is given,
 * then the server's copy. A subclass parses it into a state object, which is applied on the main
 * thread before listeners are told. A config that fails to download or to parse leaves the
 * current state in place.
 */
public abstract class ConfigLoader {
    private static final int TIMEOUT_MS = 15000;

    public interface ConfigListener {
        void onConfigChanged();
    }

    /** Tells every listener, on the main thread. */
    static class Listeners {
        private final List<ConfigListener> list = new CopyOnWriteArrayList<>();

        void notifyChanged() {
            MainThread.getInstance().getHandler().post(() -> {
                for (ConfigListener listener : list) {
                    listener.onConfigChanged();
                }
            });
        }
    }

    final Listeners listeners = new Listeners();
    /** The plan the loaded route is used under; null for none. */
    String planId;
    private final String url;
    private final Integer assetId;
    private final String tag;
    private volatile ConnectionTarget route;

    protected ConfigLoader(String url, Integer assetId, String tag) {
        this.url = url;
        this.assetId = assetId;
        this.tag = tag;
    }

    /** Null gives null; else the parsed state that applyState takes. */
    protected abstract Object parseConfig(JsonReader reader, ConnectionTarget route, String checksum);

    protected abstract Object applyState(Object state);

    public String getTag() {
        return tag != null ? tag : getClass().getSimpleName();
    }

    public void addListener(ConfigListener listener) {
        listeners.list.add(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.list.remove(listener);
    }

    /** The host the config was loaded for; null before the first load. */
    public String getHostName() {
        ConnectionTarget target = route;
        return target != null ? target.primaryHost.getHost() : null;
    }

    /**
     * Loads on a background thread. The server's copy is asked for only with a url; its checksum
     * header goes to parseConfig.
     */
    public void load(ConnectionTarget target) {
        route = target;
        new Thread(() -> {
            if (assetId != null) {
                try {
                    apply(parse(BoostApplication.getAppContext().getResources().openRawResource(assetId), target, null));
                } catch (RuntimeException e) {
                    Logger.log(getTag(), "Failed to read bundled config, error=", e.getMessage());
                }
            }
            if (url != null) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        apply(parse(connection.getInputStream(), target, connection.getHeaderField("X-Checksum")));
                    }
                } catch (IOException e) {
                    Logger.log(getTag(), "Failed to download config, error=", e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, getTag()).start();
    }

    private Object parse(InputStream input, ConnectionTarget target, String checksum) {
        try (JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            return parseConfig(reader, target, checksum);
        } catch (IOException e) {
            return null;
        }
    }

    private void apply(Object state) {
        if (state != null) {
            MainThread.getInstance().getHandler().post(() -> {
                applyState(state);
                listeners.notifyChanged();
            });
        }
    }
}
