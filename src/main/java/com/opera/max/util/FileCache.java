package com.opera.max.util;

import com.opera.max.BoostApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files fetched from their URLs (icons, images) and kept in the app's files directory, one file
 * per URL, named by the cache's prefix and a hash of the URL. The paths are handed on, so the
 * files stay until removed. Blocking: call it off the main thread.
 */
public class FileCache {

    private static final int TIMEOUT_MS = 30000;

    /** Works on a fetched file before the cache keeps it. */
    public interface Listener {
        void process(File file) throws IOException;
    }

    /** The file of a URL, or the error that kept it from being fetched. */
    public static class CacheEntry {
        public final File file;
        public final Exception error;

        CacheEntry(File file, Exception error) {
            this.file = file;
            this.error = error;
        }
    }

    private final File dir;
    private final String prefix;

    public FileCache(String prefix) {
        this.dir = new File(BoostApplication.getAppContext().getFilesDir(), "file_cache");
        this.prefix = prefix;
    }

    /** The file of the URL, fetched and processed by the listener (if any) when it isn't kept yet. */
    public synchronized CacheEntry get(String url, Listener listener) {
        File file = fileOf(url);
        if (file.isFile()) {
            return new CacheEntry(file, null);
        }
        File temp = new File(dir, file.getName() + ".tmp");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Failed to create " + dir);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new ServerConnection.HTTPException(code);
                }
                try (InputStream in = connection.getInputStream()) {
                    IoUtils.copyToFile(in, temp);
                }
            } finally {
                connection.disconnect();
            }
            if (listener != null) {
                listener.process(temp);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Failed to store " + file);
            }
            return new CacheEntry(file, null);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            return new CacheEntry(file, e);
        }
    }

    public synchronized void remove(String url) {
        fileOf(url).delete();
    }

    private File fileOf(String url) {
        try {
            StringBuilder name = new StringBuilder(prefix);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
