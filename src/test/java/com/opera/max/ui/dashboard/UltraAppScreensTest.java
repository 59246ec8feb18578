package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.vpn.NativeVPNService;
import com.opera.max.web.RoamingStateMonitor;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageManager;
import com.opera.max.webapps.WebAppUtils;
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

    /** A web app launched with the VPN off asks for the VPN, then its Open button opens the web app. */
    @Test
    public void splashOpensTheWebAppOnceTheVpnIsUp() throws Exception {
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        ReflectionHelpers.setStaticField(BoostApplication.class, "nativeLoaded", true); // the device's VPN library
        ShadowVpnService.setPrepareResult(new Intent()); // the VPN is not granted yet
        WebAppUtils.launchWebApp(app, "wikipedia", "test");
        Robolectric.buildActivity(WebAppUtils.WebAppLauncherActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ReflectionHelpers.setStaticField(UltraAppSplashActivity.class, "cardRotation", 0); // with the sunset card
        Activity splash = build(shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The user grants the system's VPN consent; the VPN's service is asked for and reports up.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(splash).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null && !NativeVPNService.class.getName().equals(service.getComponent().getClassName())) { }
        assertNotNull(service);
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

    /** Over 1 MiB that an installed app uses brings up the overlay that offers its web app. */
    @Test
    public void overlayOffersTheWebAppOfTheInstalledApp() throws Exception {
        int uid = com.opera.max.ui.v2.ScreensTest.install("com.instagram.android", "Instagram app").getUid();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false); // a screen, not a notification
        // The traffic monitor reports the app's 2 MiB under its system uid.
        WebUsageManager.getInstance(app).recordNetwork(uid, app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo(),
                RoamingStateMonitor.RoamingState.ROAMING_NO, 2L << 20, 1000);
        ShadowLooper.idleMainLooper();
        Activity overlay = build(shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.v2_ultra_app_overlay_title_text, "Instagram"),
                ((TextView) overlay.findViewById(R.id.v2_ultra_app_web_app_name)).getText().toString());
        assertEquals(app.getString(R.string.dont_show_again),
                ((TextView) overlay.findViewById(R.id.v2_ultra_app_launch_chkbox)).getText().toString());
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
