/*
 * Patches an Android 4.4 (API 19) WebView so that file input requests go through the app's
 * WebChromeClient. fix returns at once on any other API level. applyFix reaches the internal
 * contents client through a chain of private fields and swaps in a Wrapper when that client's
 * class does not itself declare showFileChooser. The Wrapper turns showFileChooser into a
 * reflective call of WebChromeClient.openFileChooser. It then converts the chosen Uri back into
 * the string array the contents client expects.
 */
package org.chromium.android_webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.org.chromium.android_webview.AwContentsClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebViewKitkat {

    /**
     * The Wrapper sends file chooser requests to this chromeClient instance, not to whichever
     * client the WebView holds later.
     */
    public static void fix(WebView webView, WebChromeClient chromeClient) {

        if (android.os.Build.VERSION.SDK_INT != 19) {
            return;
        }

        applyFix(webView, chromeClient);
    }

    private static void applyFix(WebView webView, WebChromeClient chromeClient) {

        // Each step reads a private field by name from the runtime class of the previous object.
        // If a field is missing, a value along the chain is null, or the cast fails, the exception
        // is swallowed and the WebView is left unchanged.
        try {
            Field provider = webView.getClass().getDeclaredField("mProvider");
            provider.setAccessible(true);
            Object webViewClassicAdapter = provider.get(webView);

            Field awcontents = webViewClassicAdapter.getClass().getDeclaredField("mAwContents");
            awcontents.setAccessible(true);
            Object zoomlightAwContents = awcontents.get(webViewClassicAdapter);

            Field delegate = zoomlightAwContents.getClass().getDeclaredField("mWebContentsDelegate");
            delegate.setAccessible(true);
            Object internalExceptionHandledMr1Delegate = delegate.get(zoomlightAwContents);

            Field contentsClient = internalExceptionHandledMr1Delegate.getClass().getDeclaredField("mContentsClient");
            contentsClient.setAccessible(true);
            Object awContentsClient = contentsClient.get(internalExceptionHandledMr1Delegate);

            // Wrapping is skipped when the client already declares showFileChooser, so its own
            // handling is kept.
            if (!hasShowFileChooserMethod(awContentsClient)) {
                contentsClient.set(internalExceptionHandledMr1Delegate
                        , new Wrapper((AwContentsClient) awContentsClient, chromeClient));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static boolean hasShowFileChooserMethod(Object awContentsClient) {

        // Starts true and becomes false on any failure: the FileChooserParams class cannot be
        // loaded, or the client's runtime class does not declare the method itself (inherited
        // declarations do not count).
        boolean result = true;
        try {
            Class fileChooserParams = Class.forName("com.android.org.chromium.android_webview.AwContentsClient$FileChooserParams");
            awContentsClient.getClass().getDeclaredMethod("showFileChooser", ValueCallback.class, fileChooserParams);
        } catch (Exception e) {
            e.toString();
            result = false;
        }

        return result;
    }

    private static class Wrapper extends AwContentsClientWrapper {

        /**
         * The client that receives openFileChooser calls; it is fixed at construction.
         */
        private WebChromeClient webChromeClient;

        public Wrapper(AwContentsClient awContentsClient, WebChromeClient webChromeClient) {
            super(awContentsClient);
            this.webChromeClient = webChromeClient;
        }

        @Override
        public void showFileChooser(ValueCallback<String[]> uploadFilePathsCallback, AwContentsClient.FileChooserParams fileChooserParams) {

            ValueCallback<Uri> callback = new ValueCallback<Uri>() {
                // Ensures only the first value is forwarded, so a second onReceiveValue cannot
                // answer uploadFilePathsCallback twice.
                final AtomicBoolean completed = new AtomicBoolean(false);
                @Override
                public void onReceiveValue(Uri data) {
                    if (completed.compareAndSet(false, true)) {
                        String filePath = null;
                        if (data != null && "file".equals(data.getScheme())) {
                            filePath = data.getPath();
                            if (filePath != null && filePath.isEmpty()) {
                                filePath = null;
                            }
                        } else if (data != null) {
                            filePath = data.toString();
                        }
                        uploadFilePathsCallback.onReceiveValue(filePath != null ? new String[]{filePath} : null);
                    }
                }
            };

            try {
                // openFileChooser is looked up on WebChromeClient, where it is declared, and
                // invoke dispatches to the app's override if there is one. capture becomes "*" or
                // an empty string as the third argument.
                Method openFileChooser = WebChromeClient.class.getDeclaredMethod("openFileChooser", ValueCallback.class, String.class, String.class);
                openFileChooser.setAccessible(true);
                openFileChooser.invoke(webChromeClient, callback, fileChooserParams.acceptTypes, (fileChooserParams.capture ? "*" : ""));
            } catch (Exception e) {
                // On any reflection failure the request falls back to the wrapped client's own
                // showFileChooser with the original callback.
                super.showFileChooser(uploadFilePathsCallback, fileChooserParams);
            }
        }

    }
}
