/*
 * Writes the app's log lines through android.util.Log. Every method ends in write(), which joins
 * the text of each part into one message and adds the stack trace of the first Throwable part. The
 * priority comes from the method that is called, or from the priority a Level carries.
 */
package com.opera.max.util;

import android.util.Log;

/**
 * The app's log: a message is its parts joined, a Throwable part adds its stack trace.
 */
public final class Logger {

    public enum Level {
        DebugViewI(Log.INFO);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private Logger() {
    }

    public static void log(String tag, Object... parts) {
        write(Log.INFO, tag, parts);
    }

    public static void log(Level level, String tag, Object... parts) {
        write(level.priority, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        write(Log.DEBUG, tag, parts);
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void error(String tag, Object... parts) {
        write(Log.ERROR, tag, parts);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    public static void logException(String tag, Throwable throwable) {
        write(Log.ERROR, tag, throwable);
    }

    private static void write(int priority, String tag, Object... parts) {
        StringBuilder message = new StringBuilder();
        Throwable throwable = null;
        for (Object part : parts) {
            // Only the first Throwable gets its stack trace. A later one adds just its toString
            // text, as every part does.
            if (part instanceof Throwable && throwable == null) {
                throwable = (Throwable) part;
            }
            // A null part adds "null", since StringBuilder appends a null Object that way.
            message.append(part);
        }
        if (throwable != null) {
            message.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, tag, message.toString());
    }
}
