/*
 * Tests that the restart alarm receiver starts `BoostUIService` only once the stored mode flag is
 * true. The support flag is static, so it is reset after each test.
 */
package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.opera.max.BoostUIService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UDSUtilsTest {
    /** The flag is static and only the OEM package sets it: the later tests run unsupported, as the app does. */
    @After
    public void unsupported() {
        UDSUtils.setUdsSupported(false);
    }

    @Test
    public void restartAlarmStartsTheServiceOnlyInUdsMode() {
        Application app = RuntimeEnvironment.getApplication();
        UDSUtils.setUdsSupported(true);
        // Clears the mode first so that the first alarm starts nothing.
        UDSUtils.stopUds(app);
        new UDSUtils.RestartAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        // Writes the mode flag straight into the preferences file the receiver reads. The flag is
        // set to true, and 0 is `MODE_PRIVATE`.
        app.getSharedPreferences("com.opera.max.uds", 0).edit().putBoolean("uds.mode", true).apply();
        new UDSUtils.RestartAlarmReceiver().onReceive(app, new Intent());
        // The same alarm now starts the service.
        assertEquals(BoostUIService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
