package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.web.VpnStateManager;
import com.opera.max.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * Screens that the engine opens over other apps: each closes at once when it has nothing to show
 * (as on a device, a screen that finishes in onCreate is never resumed).
 */
@RunWith(RobolectricTestRunner.class)
public class UltraAppScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent);
    }

    private static Activity create(Intent intent) throws Exception {
        return build(intent).create().get();
    }

    @Test
    public void screensForAnAppWithoutAWebAppCloseAtOnce() throws Exception {
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        // WebAppUtils.WebAppLauncherActivity hands off to the splash of the app's affinity.
        UltraAppSplashActivity.startSplash(app, "com.example.noweb", false, "test");
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertTrue(UltraAppSplashActivity.class.isAssignableFrom(Class.forName(splash.getComponent().getClassName())));
        assertEquals("com.example.noweb", splash.getStringExtra("extra.package.name"));
        assertTrue(create(splash).isFinishing());

        // OverlayAppTracker shows the overlay for a package that it tracks.
        UltraAppOverlayActivity.startOverlayActivity("com.example.noweb");
        assertTrue(create(shadowOf(app).getNextStartedActivity()).isFinishing());

        // The blocked-app dialog reads its app from showDialogIfAllowed; with none it closes.
        assertTrue(create(new Intent(app, AppBlockedDialogActivity.class)).isFinishing());
    }

    /** A web app's splash waits for the VPN, then its Open button opens the web app. */
    @Test
    public void splashOpensTheWebAppOnceTheVpnIsUp() throws Exception {
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        ShadowVpnService.setPrepareResult(null); // the user has granted the VPN
        UltraAppSplashActivity.startSplash(app, "wikipedia", false, "test");
        ReflectionHelpers.setStaticField(UltraAppSplashActivity.class, "cardRotation", 0); // with the sunset card
        Activity splash = build(shadowOf(app).getNextStartedActivity()).setup().get();
        // The VPN comes up while the splash waits (this host has no VPN library of its own).
        ReflectionHelpers.setStaticField(BoostApplication.class, "nativeLoaded", true);
        VpnStateManager.getInstance(app).getServiceState().onBound();
        VpnStateManager.getInstance(app).getController().setEnabled(true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TextView open = splash.findViewById(R.id.v_button);
        assertEquals(app.getString(R.string.v_open), open.getText().toString());
        open.performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertTrue(web.getComponent().getClassName().startsWith(WebViewActivity.class.getName()));
        assertEquals("Wikipedia", build(web).setup().get().getTitle().toString());
        assertTrue(splash.isFinishing());
    }

    /** The overlay over an installed app offers the web app that stands in for it. */
    @Test
    public void overlayOffersTheWebAppOfTheInstalledApp() throws Exception {
        com.opera.max.ui.v2.ScreensTest.install("com.instagram.android", "Instagram app");
        UltraAppOverlayActivity.startOverlayActivity("com.instagram.android");
        Activity overlay = build(shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.v2_ultra_app_overlay_title_text, "Instagram"),
                ((TextView) overlay.findViewById(R.id.v2_ultra_app_web_app_name)).getText().toString());
        overlay.findViewById(R.id.v2_ultra_app_overlay_try_btn).performClick();
        assertEquals("instagram", shadowOf(app).getNextStartedActivity().getStringExtra("extra.package.name"));
    }

    @Test
    public void oemVpnConnectAsksForTheVpnAndWaits() {
        SettingsFacade.setDisconnectedByUser(app, true);
        OemVpnConnectActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("CONNECTING", intent.getStringExtra("OemVpnConnectActivity.MODE"));
        OemVpnConnectActivity activity = Robolectric.buildActivity(OemVpnConnectActivity.class, intent).setup().get();
        // The connect request clears the user's disconnect; the screen waits for the VPN.
        assertFalse(SettingsFacade.isDisconnectedByUser(app));
        assertFalse(activity.isFinishing());
    }
}
