package com.opera.max.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.opera.max.BoostApplication;
import com.opera.max.webapps.WebAppUtils;

/**
 * Facebook in the app: its web app (the app's own web view of Facebook), a home screen shortcut
 * to it, and the debug switches of its savings.
 */
public final class FacebookUtils {
    /** The key of the Facebook web app (WebAppManager's), under which the app opens its web view. */
    public static final String FACEBOOK_WEBVIEW = "facebook";
    private static final String PREFS = "com.opera.max.facebook";

    private FacebookUtils() {
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Intent webViewIntent(Context context, boolean animate, String launchContext) {
        return WebAppUtils.WebAppLauncherActivity.getIntent(context, FACEBOOK_WEBVIEW, animate, launchContext);
    }

    /** Opens Facebook in the app's web view; the launch context names who opened it. */
    public static void openFacebook(Context context, String launchContext) {
        context.startActivity(webViewIntent(context, true, launchContext));
    }

    public static void openFacebook(Context context, boolean animate) {
        context.startActivity(webViewIntent(context, animate, context.getClass().getSimpleName()));
    }

    public static void launchWebView(Context context, String launchContext) {
        WebAppUtils.launchWebApp(context, FACEBOOK_WEBVIEW, launchContext);
    }

    public static void launchFacebookUltra(Context context, String launchContext) {
        WebAppUtils.launchWebApp(context, FACEBOOK_WEBVIEW, launchContext);
    }

    /** Asks the launcher to pin a shortcut to the Facebook web view. */
    public static boolean createShortcut(Context context, String launchContext) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return false;
        }
        Intent intent = webViewIntent(context, false, launchContext).setAction(Intent.ACTION_VIEW);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, FACEBOOK_WEBVIEW)
                .setShortLabel("Facebook")
                .setIcon(IconCompat.createWithResource(context, context.getApplicationInfo().icon))
                .setIntent(intent)
                .build();
        return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }

    public static boolean isFacebookSavingsEnabled() {
        return prefs().getBoolean("savings", true);
    }

    public static void setFacebookSavingsEnabled(Context context, boolean enabled) {
        prefs().edit().putBoolean("savings", enabled).apply();
    }

    public static boolean isExternalUrlsSavingsEnabled() {
        return prefs().getBoolean("external_urls_savings", true);
    }

    public static void setExternalUrlsSavingsEnabled(Context context, boolean enabled) {
        prefs().edit().putBoolean("external_urls_savings", enabled).apply();
    }

    /** Whether the web view runs as an app of its own (in its own process). */
    public static boolean isSeparateProcessEnabled() {
        return prefs().getBoolean("separate_process", true);
    }

    public static void setSeparateProcessEnabled(Context context, boolean enabled) {
        prefs().edit().putBoolean("separate_process", enabled).apply();
    }
}
