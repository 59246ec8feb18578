package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens that the engine opens over other apps: each closes at once when it has nothing to show
 * (as on a device, a screen that finishes in onCreate is never resumed).
 */
@RunWith(RobolectricTestRunner.class)
public class UltraAppScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Activity create(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).create().get();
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
