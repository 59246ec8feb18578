package com.opera.max.web;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The alert's "ignore" action keeps the app out of later alerts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUsageMonitorTest {
    @Test
    public void ignoreActionStoresTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        new BackgroundUsageMonitor.NotificationReceiver().onReceive(app, new Intent(app, BackgroundUsageMonitor.NotificationReceiver.class)
                .putExtra(BackgroundUsageMonitor.NotificationReceiver.EXTRA_APP_ID, 10123));
        assertEquals(Collections.singleton("10123"), app.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE)
                .getStringSet("ignored", null));
    }
}
