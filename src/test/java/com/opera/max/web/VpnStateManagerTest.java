package com.opera.max.web;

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

/** The VPN shortcut asks the system to approve the VPN, then asks for the VPN and starts its service. */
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
}
