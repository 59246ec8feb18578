/*
 * Returns the package info of the WebView provider in current use, or null if there is none.
 */
package app.adapters;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

public abstract class WebViewPackageInfo {
    public static PackageInfo currentPackage() {
        return WebView.getCurrentWebViewPackage();
    }
}
