/*
 * Returns an HttpURLConnection's content length as a long by calling getContentLengthLong.
 */
package com.opera.max.fcm.impl;

import java.net.HttpURLConnection;

public abstract class ConnectionUtils {
    public static long getContentLength(HttpURLConnection connection) {
        return connection.getContentLengthLong();
    }
}
