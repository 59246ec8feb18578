package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** An app's background data over the limit raises an alert; its "ignore" action keeps the app out of later alerts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUsageMonitorTest {
    @Test
    public void backgroundDataOverTheLimitRaisesTheAlertOfTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebUsageManagerTest.onNetwork(app, android.net.ConnectivityManager.TYPE_WIFI);
        AppManagerTest.install("com.example.chat", "Chat", 10123);
        // 60 MiB down and 1 MiB up while the app is in the background
        WebUsageManager usage = WebUsageManager.getInstance(app);
        usage.recordWebapp("com.example.chat", 60L << 20, 1L << 20);
        usage.execute(() -> { }, true);
        ShadowLooper.idleMainLooper();

        List<Notification> alerts = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, alerts.size());
        assertEquals("Chat: 64 MB", alerts.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void ignoreActionStoresTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        new BackgroundUsageMonitor.NotificationReceiver().onReceive(app, new Intent(app, BackgroundUsageMonitor.NotificationReceiver.class)
                .putExtra(BackgroundUsageMonitor.NotificationReceiver.EXTRA_APP_ID, 10123));
        assertEquals(Collections.singleton("10123"), app.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE)
                .getStringSet("ignored", null));
    }
}
