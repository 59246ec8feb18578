package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Wi-Fi alert's "scan" action opens the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiProtectionManagerTest {
    @Test
    public void scanActionOpensScan() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WifiProtectionManager.NotificationReceiver.class).setAction("com.samsung.max.wifi.scan.alert.scan");
        Robolectric.buildActivity(WifiProtectionManager.NotificationReceiver.class, intent).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostNotificationManager.createScanIntent(app).toUri(0), started.toUri(0));
    }
}
