package S1;

import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest and its builder (no registry serves the
 * SDK): the network extras and the HTTP timeout of a request.
 */
public final class f_2 {

    public final Bundle extras;
    public final int httpTimeoutMillis;

    f_2(Bundle extras, int httpTimeoutMillis) {
        this.extras = extras;
        this.httpTimeoutMillis = httpTimeoutMillis;
    }

    public static final class a_2 {
        private final Bundle extras = new Bundle();
        private int httpTimeoutMillis = 60000;

        /** Adds a network extra. */
        public a_2 b(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        /** Sets the HTTP timeout. */
        public a_2 d(int millis) {
            httpTimeoutMillis = millis;
            return this;
        }

        public f_2 c() {
            return new f_2(new Bundle(extras), httpTimeoutMillis);
        }
    }
}
