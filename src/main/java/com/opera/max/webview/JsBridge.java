/*
 * Connects a WebView page to native code in both directions. install exposes this object to page
 * scripts as JsTweaks, and runScript and downloadBlob run script in the loaded page through
 * javascript: URLs. Calls from the page are posted to the Handler created with the bridge, and the
 * posted runnables reach the BridgeListener through the static entry points.
 */
package com.opera.max.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.ui.StringUtils;
import attrs.CheckExitRunnable;
import attrs.DownloadRunnable;
import attrs.SaveBlobRunnable;

public class JsBridge {
    private final BridgeListener listener;
    /**
     * Bound to the looper of the thread that constructs the bridge; script calls arrive on a
     * WebView background thread and are moved here.
     */
    private final Handler handler = new Handler();
    private final WebView webView;

    public void install() {
        this.webView.addJavascriptInterface(this, "JsTweaks");
    }

    JsBridge(WebView webView, BridgeListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    void downloadBlob(String blobUrl, String blobData) {
        // Example: blobUrl u with empty blobData produces boost_downloadBlob('u', null);
        String script = "boost_downloadBlob('" + escapeJs(blobUrl) + "', " + (!StringUtils.isEmpty(blobData)
                ? "\'" + escapeJs(blobData) + "\'"
                : "null") + ");";
        this.runScript(script);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again; for example it's becomes it\'s.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    void runScript(String script) {
        this.webView.loadUrl("javascript:" + script);
    }

    private void notifyDownload(String blobData, int type) {
        this.listener.onDownload(blobData, type);
    }

    private void notifySaveBlob(String url) {
        this.listener.onSaveBlob(url);
    }

    /**
     * Entry point for a posted download runnable; it passes the url and type on to
     * listener.onDownload.
     */
    public static void onDownload(JsBridge jsBridge,
                                  String url,
                                  int type) {
        jsBridge.notifyDownload(url, type);
    }

    public static void onCheckExit(JsBridge jsBridge, String url) {
        jsBridge.notifySaveBlob(url);
    }

    @JavascriptInterface
    public void checkExit() {
        this.handler.post(new CheckExitRunnable(this.listener));
    }

    @JavascriptInterface
    public void download(String url, int isInline) {
        this.handler.post(new DownloadRunnable(this, url, isInline));
    }

    @JavascriptInterface
    public void saveBlob(String url) {
        this.handler.post(new SaveBlobRunnable(this, url));
    }

    public interface BridgeListener {
        void onDownload(String fileName, int type);

        void onCheckExit();

        void onSaveBlob(String url);
    }
}
