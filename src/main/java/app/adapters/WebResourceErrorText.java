/*
 * Reads the description text of a WebResourceError; the call needs API level 23 or later.
 */
package app.adapters;

import android.webkit.WebResourceError;

public abstract class WebResourceErrorText {
    public static CharSequence description(WebResourceError webResourceError) {
        return webResourceError.getDescription();
    }
}
