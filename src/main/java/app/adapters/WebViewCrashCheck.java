/*
 * Tells whether a WebView render process crashed, as opposed to being killed by the system.
 */
package app.adapters;

import android.webkit.RenderProcessGoneDetail;

public abstract class WebViewCrashCheck {
    public static boolean didCrash(RenderProcessGoneDetail detail) {
        return detail.didCrash();
    }
}
