package common;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Values that depend on the locale, worked out once per locale: reset() forgets them when the
 * locale changes.
 */
public class JsonValues {

    private static Boolean scaledSpans;

    protected JsonValues() {
    }

    public static synchronized void reset() {
        scaledSpans = null;
    }

    /** Unit text gets the app's own scaled span in left-to-right locales, the plain one otherwise. */
    public static synchronized boolean useScaledSpans() {
        if (scaledSpans == null) {
            scaledSpans = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
        }
        return scaledSpans;
    }
}
