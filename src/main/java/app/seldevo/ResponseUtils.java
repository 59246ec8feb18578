/*
 * Pulls error fields out of JSON response bodies and reruns a RetryableAction on transient server
 * failures. The JSON readers never throw on bad input; a parse failure ends the read and yields
 * null or a partial result.
 */
package app.seldevo;

import android.util.JsonReader;

import com.opera.max.util.JSONUtils;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TurboClient;

import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;

abstract class ResponseUtils {
    /**
     * Scans only the top-level object and returns the value of the first error_message key.
     * Returns null for an empty body, a missing key or any read error, since every exception is
     * swallowed.
     */
    static String parseErrorMessage(final String body) {
        if (StringUtils.isEmpty(body))
            return null;

        final JsonReader reader = new JsonReader(new StringReader(body));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if ("error_message".equals(reader.nextName())) {
                    return JSONUtils.readString(reader);
                }
                reader.skipValue();
            }
            reader.endObject();
        } catch (final Exception e) {
            // fall out
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    static class ErrorInfo {
        final int code;
        final String message;

        private ErrorInfo(final int code, final String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns an ErrorInfo only if error_code was read; message may stay null. A repeated key
         * keeps its last value. A read error keeps the fields read before it, so a body cut off
         * after "error_code":5 still yields code 5.
         */
        static ErrorInfo parse(final String body) {
            final JsonReader reader = new JsonReader(new StringReader(body));
            Integer code = null;
            String message = null;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    final String field = reader.nextName();
                    if ("error_code".equals(field)) {
                        code = JSONUtils.readInteger(reader);
                    } else if ("error_message".equals(field)) {
                        message = JSONUtils.readString(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (final Exception e) {
                // fall out
            } finally {
                IoUtils.closeQuietly(reader);
            }

            return code != null ? new ErrorInfo(code, message) : null;
        }
    }

    interface RetryableAction {
        void call() throws IOException, JSONException;
    }

    /**
     * Makes at most three attempts. Only a server-closed-before-init exception, or an
     * HTTPException whose isRetryable() is true, leads to another try. Any other exception
     * propagates at once. Three retryable failures in a row mean two 5-second waits, then the
     * third exception is rethrown.
     */
    static void callWithRetries(final RetryableAction call) throws IOException, JSONException {
        for (int attempt = 0; ; ) {
            try {
                call.call();
                break;
            } catch (final TurboClient.ServerCloseBeforeConnectionInitializedException | ServerConnection.HTTPException e) {
                if (e instanceof ServerConnection.HTTPException && !((ServerConnection.HTTPException) e).isRetryable()) {
                    throw e;
                }
                if (++attempt == 3) {
                    throw e;
                }
                onRetry(e.toString());
                try {
                    // An interrupt during the wait is caught, and the next attempt runs anyway.
                    Thread.sleep(5000);
                } catch (final InterruptedException ignored) {
                }
            }
        }
    }

    static void onRetry(final String cause) {
    }
}
