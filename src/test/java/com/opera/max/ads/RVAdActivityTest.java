package com.opera.max.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RVAdActivityTest {
    @Test
    public void closesAtOnceWhileTheVpnCannotRun() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RVAdActivity.class);
        AdTypes.AdType.AddPrivacyTime.writeToIntent(intent);
        // The VPN's native library is not in this build, so the reward ad is not offered.
        assertTrue(com.opera.max.web.VpnStateController.getInstance(RuntimeEnvironment.getApplication()).isActive());
        assertTrue(Robolectric.buildActivity(RVAdActivity.class, intent).setup().get().isFinishing());
    }
}
