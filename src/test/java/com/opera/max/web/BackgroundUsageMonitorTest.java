/*
 * Feeds the usage manager 61 MiB of background traffic for an installed app on Wi-Fi, then checks
 * that the alert activity is started and that its message names the app and the amount. The second
 * test calls the notification receiver with an app id and checks the stored ignore set. It uses
 * the same preference file and key as the ignore check in BackgroundUsageAlertActivityTest.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.resources.ResourceIds;

/** An app's background data over the limit opens its alert; the "ignore" action keeps the app out of later alerts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUsageMonitorTest {
    @Test
    public void backgroundDataOverTheLimitOpensTheAlertOfTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is put on Wi-Fi before any usage is recorded.
        WebUsageManagerTest.onNetwork(app, android.net.ConnectivityManager.TYPE_WIFI);
        AppManagerTest.install("com.example.chat", "Chat", 10123);
        // 60 MiB down and 1 MiB up while the app is in the background
        WebUsageManager usage = WebUsageManager.getInstance(app);
        usage.recordWebapp("com.example.chat", 60L << 20, 1L << 20);
        // An empty task is passed to execute and the main looper is then drained, so whatever the
        // recording scheduled has run before the started activity is read.
        usage.execute(() -> { }, true);
        ShadowLooper.idleMainLooper();

        // Robolectric only records started activities, so the alert's intent is taken from the
        // application shadow and built by hand to read its message.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(BackgroundUsageAlertActivity.class.getName(), alert.getComponent().getClassName());
        BackgroundUsageAlertActivity screen = Robolectric.buildActivity(BackgroundUsageAlertActivity.class, alert).setup().get();
        String message = ((TextView) screen.findViewById(ResourceIds.bg_usage_alert_message)).getText().toString();
        // 60 MiB + 1 MiB = 61 MiB (63,963,136 bytes) and the message shows 61 MB, so both
        // directions count and the figure is in units of 2^20 bytes.
        assertTrue(message, message.startsWith("Chat: 61 MB"));
    }

    @Test
    public void ignoreActionStoresTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with only EXTRA_APP_ID. The id 10123 must be stored as
        // the one-element set {"10123"}, so the test relies on an otherwise empty preference file.
        new BackgroundUsageMonitor.NotificationReceiver().onReceive(app, new Intent(app, BackgroundUsageMonitor.NotificationReceiver.class)
                .putExtra(BackgroundUsageMonitor.NotificationReceiver.EXTRA_APP_ID, 10123));
        assertEquals(Collections.singleton("10123"), app.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE)
                .getStringSet("ignored", null));
    }
}
