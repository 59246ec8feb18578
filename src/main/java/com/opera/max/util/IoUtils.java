/*
 * File and stream helpers: deleting a file or a whole tree, copying a stream into a file, and
 * reading a stream to its end as text. readText opens the stream through a StreamSource, wraps it
 * in a reader for readAll and then closes it with the close helpers inherited from StreamCloser.
 * closeQuietly does the same kind of quiet close for a ParcelFileDescriptor.
 */
package com.opera.max.util;

import android.os.ParcelFileDescriptor;

import common.StreamCloser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class IoUtils extends StreamCloser {

    public interface StreamSource {
        InputStream openStream();
    }

    /**
     * Only an existing regular file is deleted; a directory, a missing path or any exception gives
     * false.
     */
    public static boolean deleteFile(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                return file.delete();
            }
        } catch (Exception e) {
            // Fall through
        }

        return false;
    }

    /** Writes the stream, to its end, into the file (replacing it); the stream stays open. */
    public static void copyToFile(InputStream in, File file) throws IOException {
        // FileOutputStream creates or truncates the file, and try-with-resources closes the output
        // even when a read fails.
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Deletes the file, or the directory with all that is in it; false when something stayed. */
    public static boolean deleteRecursively(File file) {
        // listFiles gives null for a plain file or on an I/O error; then only the entry itself is
        // deleted.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are removed first because a non-empty directory cannot be deleted, so any child
        // that stays makes this return false.
        return file.delete();
    }

    public static String readText(StreamSource source) throws IOException {
        return readText(source, "UTF-8");
    }

    public static String readText(StreamSource source, String charSetName) throws IOException {
        InputStream inputStream = source.openStream();
        InputStreamReader streamReader = null;
        try {
            // An unknown charset name makes this constructor throw UnsupportedEncodingException.
            streamReader = new InputStreamReader(inputStream, charSetName);
        } catch (Throwable e) {
            // The reader was not created, so the stream has to be closed directly
            close(inputStream);
            throw e;
        }
        try {
            return readAll(streamReader);
        } finally {
            // Closing an InputStreamReader also closes the stream it wraps.
            close(streamReader);
            close((InputStream) null);
        }
    }

    public static String readAll(Reader reader) throws IOException {
        int readCount;
        char[] buffer = new char[16 * 1024];
        StringBuilder output = new StringBuilder();
        do {
            // read returns -1 only at end of input, so the loop ends there; shorter reads are
            // appended as they come.
            readCount = reader.read(buffer, 0, buffer.length);
            if (readCount >= 0) {
                output.append(buffer, 0, readCount);
            }
        } while (readCount >= 0);
        return output.toString();
    }

    public static void closeQuietly(ParcelFileDescriptor descriptor) {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception e){
                     // Fall through
                }
            }
    }
}
