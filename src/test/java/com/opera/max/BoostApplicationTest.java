package com.opera.max;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoostApplicationTest {
    @Test
    public void startsAndSetsUpWithoutTheNativeLibrary() {
        BoostApplication app = (BoostApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BoostApplication.getInstance());
        assertSame(app, BoostApplication.getAppContext());
        assertTrue(BoostApplication.isInitialized());
        // The VPN's native library is not in this build: the app runs on without it.
        assertFalse(BoostApplication.isNativeLoaded());
        assertFalse(BoostApplication.isReady());
    }
}
