/*
 * Binds each of ten slots to a trio of activity classes and carries the chosen slot through a
 * Bundle: writeTo stores the constant's name under one key, and fromBundle maps it back or returns
 * a caller-given fallback. The getters only hand back the classes captured at construction, and
 * getAdSource ignores the slot.
 */
package com.opera.max.webapps;

import android.app.Activity;
import android.os.Bundle;

import com.opera.max.ads.AdManager;
import com.opera.max.ui.dashboard.UltraAppSplashActivity;
import com.opera.max.webview.WebViewActivity;

/**
 * The task slots that web apps run in when web views live in their own process: each slot has its
 * own splash, web app and external page activity, so up to ten web apps keep their own task.
 */
public enum WebAppAffinity {
    /**
     * Declaration order fixes the ordinals 0 to 9, matching each constant's class suffixes.
     */
    AFFINITY0(UltraAppSplashActivity.UltraAppSplashActivity0.class, WebViewActivity.WebAppActivity0.class, WebViewActivity.WebAppExtActivity0.class),
    AFFINITY1(UltraAppSplashActivity.UltraAppSplashActivity1.class, WebViewActivity.WebAppActivity1.class, WebViewActivity.WebAppExtActivity1.class),
    AFFINITY2(UltraAppSplashActivity.UltraAppSplashActivity2.class, WebViewActivity.WebAppActivity2.class, WebViewActivity.WebAppExtActivity2.class),
    AFFINITY3(UltraAppSplashActivity.UltraAppSplashActivity3.class, WebViewActivity.WebAppActivity3.class, WebViewActivity.WebAppExtActivity3.class),
    AFFINITY4(UltraAppSplashActivity.UltraAppSplashActivity4.class, WebViewActivity.WebAppActivity4.class, WebViewActivity.WebAppExtActivity4.class),
    AFFINITY5(UltraAppSplashActivity.UltraAppSplashActivity5.class, WebViewActivity.WebAppActivity5.class, WebViewActivity.WebAppExtActivity5.class),
    AFFINITY6(UltraAppSplashActivity.UltraAppSplashActivity6.class, WebViewActivity.WebAppActivity6.class, WebViewActivity.WebAppExtActivity6.class),
    AFFINITY7(UltraAppSplashActivity.UltraAppSplashActivity7.class, WebViewActivity.WebAppActivity7.class, WebViewActivity.WebAppExtActivity7.class),
    AFFINITY8(UltraAppSplashActivity.UltraAppSplashActivity8.class, WebViewActivity.WebAppActivity8.class, WebViewActivity.WebAppExtActivity8.class),
    AFFINITY9(UltraAppSplashActivity.UltraAppSplashActivity9.class, WebViewActivity.WebAppActivity9.class, WebViewActivity.WebAppExtActivity9.class);

    /**
     * Bundle key whose value is a constant's name, so renaming a constant makes older bundles fall
     * back.
     */
    private static final String KEY = "com.opera.max.webapps.affinity";

    private final Class<? extends Activity> splashActivity;
    private final Class<? extends Activity> mainActivity;
    private final Class<? extends Activity> externalActivity;

    WebAppAffinity(Class<? extends Activity> splashActivity, Class<? extends Activity> mainActivity,
                   Class<? extends Activity> externalActivity) {
        this.splashActivity = splashActivity;
        this.mainActivity = mainActivity;
        this.externalActivity = externalActivity;
    }

    /**
     * Returns the slot's splash activity, not its web app activity.
     */
    public Class<? extends Activity> getActivityClass() {
        return splashActivity;
    }

    public Class<? extends Activity> getMainActivity() {
        return mainActivity;
    }

    public Class<? extends Activity> getExternalActivity() {
        return externalActivity;
    }

    /** The ad source has no slot of its own per affinity: all slots show the splash's ads. */
    public AdManager.AdSource getAdSource() {
        return AdManager.AdSource.UltraAppSplashMainProcess;
    }

    public void writeTo(Bundle bundle) {
        // Stores name() rather than the ordinal, so reordering constants leaves saved bundles
        // mapping to the same slot.
        bundle.putString(KEY, name());
    }

    /** A missing or unknown name gives the fallback. */
    public static WebAppAffinity fromBundle(Bundle bundle, WebAppAffinity fallback) {
        // A null bundle is handled like a missing key.
        String name = bundle != null ? bundle.getString(KEY) : null;
        if (name != null) {
            // A scan instead of valueOf, so an unknown name such as AFFINITY10 yields the fallback
            // instead of an IllegalArgumentException.
            for (WebAppAffinity affinity : values()) {
                if (affinity.name().equals(name)) {
                    return affinity;
                }
            }
        }
        // The fallback is returned as given, null included.
        return fallback;
    }
}
