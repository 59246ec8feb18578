package com.opera.max.util;

import app.ui.StringUtils;

import java.io.IOException;

/**
 * Reading server answers, and the data channel request that asks for channel versions only.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** The whole body, as UTF-8 text. */
    public static String readBody(IoUtils.StreamSource response) throws IOException {
        return IoUtils.readText(response);
    }

    /** The channel request with the given "channel=version" pairs as If-None-Match. */
    public static Request createRequest(String channelVersions) {
        return new Request(channelVersions);
    }

    /** The value of one channel in "channel=value;..." (an Etag), or null. */
    public static String extractValue(String etag, String channel) {
        if (etag == null) {
            return null;
        }
        for (String pair : StringUtils.split(etag.replace("\"", ""), ';', false)) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(channel)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** A channel request; after execute() its answer's headers can be read. */
    public static final class Request {
        private final ServerConnection.Request request = ServerConnection.createDefaultRequest();
        private ServerConnection.Response response;

        Request(String channelVersions) {
            request.setHeader("If-None-Match", channelVersions);
        }

        public void execute() throws IOException {
            response = request.execute();
        }

        public String getHeader(String name) {
            return response != null ? response.getHeader(name) : null;
        }
    }
}
