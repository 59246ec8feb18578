package com.opera.max.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.max.web.VpnStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class NativeVPNServiceTest {
    @Test
    public void stopsItselfWhenTheSystemGivesNoTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null); // the user has granted the VPN
        VpnStateManager.startVpn();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NativeVPNService.class.getName(), intent.getComponent().getClassName());

        ServiceController<NativeVPNService> service = Robolectric.buildService(NativeVPNService.class, intent).create().startCommand(0, 0);
        // The host's VpnService.Builder establishes no tunnel, so the controller stops the service
        // (with a tunnel, the missing native library would stop it the same way).
        assertEquals(-1, service.get().getTunFd());
        assertFalse(VpnStateManager.getInstance(app).isRunning());
        for (int i = 0; i < 50 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(VpnStateManager.getInstance(app).isRunning());
        // Stopped by an error, the VPN is still asked for: the next network retries it.
        assertTrue(VpnStateManager.isVpnEnabled());
    }
}
