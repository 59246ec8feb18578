/*
 * Handles server-pushed HTTP ping requests. ping() accepts only callbacks on the HTTP ping channel
 * that carry a payload, and runs a PingTask on the shared thread pool. The task decodes a URL from
 * the payload, adds an id header and optional headers from settings, and sends one request. It
 * makes up to two attempts, stopping early on success or on a malformed URL.
 */
package com.opera.max.web;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.Logger;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.VpnServiceHolder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.opera.max.util.IoUtils;
import com.opera.max.web.UrlUtils;

public abstract class ServerPushPinger {

    /**
     * Background task whose result is true when a response code was obtained. Only the first
     * callback passed in is used.
     */
    private static class PingTask extends AsyncTask<TurboClient.TurboCallback, Void, Boolean> {
        protected Boolean doInBackground(TurboClient.TurboCallback... cbs) {

            // Counts i down from 1 to 0, giving two attempts; i is logged as the number of retries
            // left.
            for (int i = 1; i >= 0; i--) {

                HttpURLConnection conn = null;
                try {
                    URL pingUrl = buildUrl(cbs[0]);
                    conn = (HttpURLConnection)pingUrl.openConnection();
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("X-Opera-Id",
                            VpnServiceHolder.getInstance().operaId);

                    String headerName = UrlUtils.trimToNull(
                            AppSettings.peekInstance().debugPingMsisdnHeaderName.getValue());
                    String headerValue = UrlUtils.trimToNull(
                            AppSettings.peekInstance().debugPingMsisdnHeaderValue.getValue());
                    if (headerName != null && headerValue != null)
                        conn.setRequestProperty(headerName, headerValue);

                    // Extra headers are pipe-separated "name:value" pairs, trimmed on both sides.
                    // For example, "A: 1|B:2" sets A=1 and B=2, while pieces without a colon or
                    // with an empty name are skipped.
                    String extraHeaders = AppSettings.peekInstance().debugExtraHeaders.getValue();
                    if (!TextUtils.isEmpty(extraHeaders)) {
                        for (String header : extraHeaders.split("\\|")) {
                            int separatorIndex = header.indexOf(':');
                            if (separatorIndex >= 0) {
                                String name = header.substring(0, separatorIndex).trim();
                                String value = header.substring(separatorIndex + 1).trim();
                                if (!name.isEmpty()) {
                                    conn.setRequestProperty(name, value);
                                }
                            }
                        }
                    }

                    // Sends the request
                    conn.getResponseCode();
                    return true;

                } catch (MalformedURLException e) {
                    Logger.log("ServerPushManager", "HTTP PING URL error ", e);
                    break;

                } catch (Exception e) {
                    Logger.log("ServerPushManager", "HTTP PING error ", e, " retries ", i);
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }

            }
            return false;
        }
    }

    private static URL buildUrl(TurboClient.TurboCallback cb) throws IOException {
        String pingUrl = readPayload(cb.payload);
        try {
            return new URL(pingUrl);
        } catch (MalformedURLException e) {
        }
        return new URL("http://" + pingUrl);
    }

    /**
     * Ignores callbacks on other channels and those with no payload.
     */
    public static void ping(TurboClient.TurboCallback cb) {
        if (cb.channel.id != TurboClient.DCChannelId.HTTP_PING || cb.payload == null)
            return;

        new PingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cb);
    }

    /**
     * The payload is a two-byte big-endian unsigned length followed by that many bytes of UTF-8
     * text. A payload shorter than the declared length throws an EOFException from readFully.
     */
    private static String readPayload(byte[] payload) throws IOException {
        DataInputStream in = null;
        ByteArrayInputStream inBuffer = new ByteArrayInputStream(payload);
        try {
            in = new DataInputStream(inBuffer);
            // After wrapping, only the data stream is closed; the nulled buffer reference makes
            // the second close a no-op.
            inBuffer = null;

            int urlLength = in.readUnsignedShort();
            byte[] urlBytes = new byte[urlLength];
            in.readFully(urlBytes);

            return new String(urlBytes, "UTF-8");

        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(inBuffer);
        }
    }
}
