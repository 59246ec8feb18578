/*
 * Returns the Content-Length an HTTPS connection reports, as a long; -1 means the length is
 * unknown.
 */
package app.adapters;

import javax.net.ssl.HttpsURLConnection;

public abstract class ContentLengthReader {
    public static long contentLength(HttpsURLConnection httpsURLConnection) {
        return httpsURLConnection.getContentLengthLong();
    }
}
