package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The VPN shortcut asks the system to approve the VPN, then asks for the VPN and starts its service;
 * tethering, which bypasses the VPN, and mobile data blocked in the system's settings are reasons it
 * counts as disconnected. Once it is up on mobile, the mobile whitelist takes over.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnStateManagerTest {
    @Test
    public void shortcutStartsTheVpnServiceOnceApproved() {
        Application app = RuntimeEnvironment.getApplication();
        VpnStateManager.StartVPNServiceActivity activity = Robolectric.buildActivity(VpnStateManager.StartVPNServiceActivity.class).setup().get();
        Intent approval = shadowOf(activity).getNextStartedActivity();
        assertFalse(VpnStateManager.getInstance(app).isRequested());

        shadowOf(activity).receiveResult(approval, Activity.RESULT_OK, null);
        assertTrue(VpnStateManager.getInstance(app).isRequested());
        assertTrue(activity.isFinishing());
    }

    /** The device's tethering service with its Wi-Fi hotspot on. */
    @Implements(value = android.net.TetheringManager.class, isInAndroidSdk = false)
    public static class ShadowHotspotOn extends com.opera.max.ShadowTetheringManager {
        @Implementation
        protected String[] getTetherableWifiRegexs() { return new String[]{"wlan\\d"}; }

        @Implementation
        protected String[] getTetheredIfaces() { return new String[]{"wlan0"}; }
    }

    @Test
    @Config(shadows = ShadowHotspotOn.class)
    public void tetheringIsAReasonTheVpnIsDisconnected() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertTrue(TetheringManager.getInstance(app).isTetheringEnabled());
        assertEquals(16, VpnStateController.getInstance(app).computeFlags() & 16);
    }

    @Test
    public void mobileDataBlockedInTheSettingsIsAReasonTheVpnIsDisconnected() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.BLOCKED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(64, VpnStateController.getInstance(app).computeFlags() & 64);
    }

    /** Mobile savings are on by default: once the VPN is up, the whitelist takes over mobile data. */
    @Test
    public void theVpnComingUpOnMobileBringsTheMobileWhitelist() {
        Application app = RuntimeEnvironment.getApplication();
        WebUsageManagerTest.onNetwork(app, ConnectivityManager.TYPE_MOBILE);
        assertFalse(WebWhitelistManager.getOrCreate(app).isActive());
        ReflectionHelpers.setStaticField(BoostApplication.class, "nativeLoaded", true); // the device's VPN library
        ShadowVpnService.setPrepareResult(null); // the user has granted the VPN
        VpnStateManager.startVpn();
        ShadowLooper.idleMainLooper();
        assertTrue(WebWhitelistManager.getOrCreate(app).isActive());
    }
}
