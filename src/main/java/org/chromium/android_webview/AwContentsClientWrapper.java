/*
 * Forwards each AwContentsClient callback it overrides to a wrapped client, so that a subclass can
 * replace single callbacks and leave the rest to that client. The public callbacks are plain
 * delegating calls on target, and return values pass straight back. The protected callbacks cover
 * JavaScript dialogs, window creation and closing, focus requests and the video loading view. Each
 * of these is looked up by name on the target's runtime class and invoked by reflection. A failed
 * lookup or call is swallowed and yields false, null or no action.
 */
package org.chromium.android_webview;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.android.org.chromium.android_webview.AwContentsClient;
import com.android.org.chromium.android_webview.AwHttpAuthHandler;
import com.android.org.chromium.android_webview.InterceptedRequestData;
import com.android.org.chromium.android_webview.JsPromptResultReceiver;
import com.android.org.chromium.android_webview.JsResultReceiver;

import java.lang.reflect.Method;

/**
 * Subclasses override only the callbacks they need to change; every other overridden callback
 * reaches target with its arguments unchanged.
 */
public class AwContentsClientWrapper extends AwContentsClient {

    /**
     * The client that every call is passed to, set once in the constructor and never checked for
     * null. With a null client the public callbacks throw a NullPointerException, while the
     * reflective ones catch it and do nothing.
     */
    protected final AwContentsClient target;

    public AwContentsClientWrapper(AwContentsClient awContentsClient) {
        target = awContentsClient;
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        target.getVisitedHistory(callback);
    }

    @Override
    public void doUpdateVisitedHistory(String url, boolean isReload) {
        target.doUpdateVisitedHistory(url, isReload);
    }

    @Override
    public void onProgressChanged(int progress) {
        target.onProgressChanged(progress);
    }

    @Override
    public InterceptedRequestData shouldInterceptRequest(String url) {
        return target.shouldInterceptRequest(url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(KeyEvent event) {
        return target.shouldOverrideKeyEvent(event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return target.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onLoadResource(String url) {
        target.onLoadResource(url);
    }

    @Override
    public void onUnhandledKeyEvent(KeyEvent event) {
        target.onUnhandledKeyEvent(event);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return target.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onReceivedHttpAuthRequest(AwHttpAuthHandler handler, String host, String realm) {
        target.onReceivedHttpAuthRequest(handler, host, realm);
    }

    @Override
    public void onReceivedSslError(ValueCallback<Boolean> callback, SslError error) {
        target.onReceivedSslError(callback, error);
    }

    @Override
    public void onReceivedLoginRequest(String realm, String account, String args) {
        target.onReceivedLoginRequest(realm, account, args);
    }

    @Override
    public void onFormResubmission(Message dontResend, Message resend) {
        target.onFormResubmission(dontResend, resend);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        target.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    @Override
    public void showFileChooser(ValueCallback<String[]> uploadFilePaths, AwContentsClient.FileChooserParams fileChooserParams) {
        target.showFileChooser(uploadFilePaths, fileChooserParams);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        target.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        target.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onScaleChangedScaled(float oldScale, float newScale) {
        target.onScaleChangedScaled(oldScale, newScale);
    }

    /**
     * getDeclaredMethod searches only the target's own runtime class, not its superclasses. If
     * that class inherits handleJsAlert without redeclaring it, the lookup throws
     * NoSuchMethodException and the alert is dropped without any call on result. setAccessible
     * lets a protected or private declaration be called from this package.
     */
    protected void handleJsAlert(String url, String message, JsResultReceiver result) {
        try {
            Method method = target.getClass().getDeclaredMethod("handleJsAlert", String.class, String.class, JsResultReceiver.class);
            method.setAccessible(true);
            method.invoke(target, url, message, result);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Uses the same reflective lookup as handleJsAlert, so a miss leaves the result receiver
     * without any call from here.
     */
    protected void handleJsBeforeUnload(String url, String message, JsResultReceiver result) {
        try {
            Method method = target.getClass().getDeclaredMethod("handleJsBeforeUnload", String.class, String.class, JsResultReceiver.class);
            method.setAccessible(true);
            method.invoke(target, url, message, result);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The parameter types must match the declaration exactly (String, String, JsResultReceiver),
     * or the lookup counts as a miss.
     */
    protected void handleJsConfirm(String url, String message, JsResultReceiver result) {
        try {
            Method method = target.getClass().getDeclaredMethod("handleJsConfirm", String.class, String.class, JsResultReceiver.class);
            method.setAccessible(true);
            method.invoke(target, url, message, result);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The lookup needs the exact four-parameter signature ending in JsPromptResultReceiver; any
     * other declared signature counts as a miss.
     */
    protected void handleJsPrompt(String url, String message, String defaultValue, JsPromptResultReceiver result) {
        try {
            Method method = target.getClass().getDeclaredMethod("handleJsPrompt", String.class, String.class, String.class, JsPromptResultReceiver.class);
            method.setAccessible(true);
            method.invoke(target, url, message, defaultValue, result);
        } catch (Exception e) {
            // ignore
        }
    }

    protected boolean onCreateWindow(boolean isDialog, boolean isUserGesture) {
        // Starts false, so any lookup or invocation failure reports that no window was created.
        boolean result = false;
        try {
            Method method = target.getClass().getDeclaredMethod("onCreateWindow", boolean.class, boolean.class);
            method.setAccessible(true);
            // invoke boxes both booleans and returns an Object. If that value is null, unboxing it
            // into result throws, and the catch leaves the result false.
            result = (Boolean) method.invoke(target, isDialog, isUserGesture);
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    protected void onCloseWindow() {
        try {
            // The empty parameter list matches only a no-argument declaration on the runtime
            // class.
            Method method = target.getClass().getDeclaredMethod("onCloseWindow");
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onReceivedTouchIconUrl(String url, boolean precomposed) {
        target.onReceivedTouchIconUrl(url, precomposed);
    }
    
    @Override
    public void onReceivedIcon(Bitmap bitmap) {
        target.onReceivedIcon(bitmap);
    }

    @Override
    public void onReceivedTitle(String title) {
        target.onReceivedTitle(title);
    }

    protected void onRequestFocus() {

        try {
            // Uses the same no-argument reflective pattern as onCloseWindow; a failure means focus
            // is never requested.
            Method method = target.getClass().getDeclaredMethod("onRequestFocus");
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception e) {
            // ignore
        }
    }

    protected View getVideoLoadingProgressView() {
        // Stays null when the lookup, the call or the cast to View fails, so callers get no
        // progress view in those cases.
        View view = null;
        try {
            Method method = target.getClass().getDeclaredMethod("getVideoLoadingProgressView");
            method.setAccessible(true);
            view = (View) method.invoke(target);
        } catch (Exception e) {
            // ignore
        }

        return view;
    }

    @Override
    public void onPageStarted(String url) {
        target.onPageStarted(url);
    }

    @Override
    public void onPageFinished(String url) {
        target.onPageFinished(url);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        target.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Both onShowCustomView overloads are forwarded separately, so target receives the same
        // overload the caller chose.
        target.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        target.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        target.onHideCustomView();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return target.getDefaultVideoPoster();
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        target.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
    }

    @Override
    public void onNewPicture(Picture picture) {
        target.onNewPicture(picture);
    }
}
