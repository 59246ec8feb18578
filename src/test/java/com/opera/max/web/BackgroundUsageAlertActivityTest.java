/*
 * Drives the background-usage alert activity with an intent that carries an app id, a usage figure
 * and a data mode, clicks one of its two buttons and checks the outcome. Ignore is checked in
 * shared preferences. Block is followed through the activity the alert starts, the home screen,
 * and is checked as a block on both networks.
 */
package com.opera.max.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.timeline.DataMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.resources.ResourceIds;

/** The alert's actions: "ignore" keeps the app out of later alerts, "block" blocks it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUsageAlertActivityTest {
    @Test
    public void alertIgnoreKeepsTheAppOutOfLaterAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        // 5L << 20 is 5 MiB (5 × 1,048,576 = 5,242,880 bytes). The id 42 needs no installed app
        // because only the stored string is checked.
        Intent intent = new Intent(app, BackgroundUsageAlertActivity.class).putExtra("bad_app_id", 42).putExtra("bad_app_usage", 5L << 20);
        DataMode.Wifi.writeTo(intent);
        BackgroundUsageAlertActivity activity = Robolectric.buildActivity(BackgroundUsageAlertActivity.class, intent).setup().get();
        activity.findViewById(ResourceIds.bg_usage_alert_ignore).performClick();
        assertTrue(activity.isFinishing());
        // The id is kept as the decimal string "42" inside a string set, so the check uses
        // contains.
        assertTrue(app.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE).getStringSet("ignored", null).contains("42"));
    }

    @Test
    public void alertBlockBlocksTheAppOnBothNetworks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppManager.AppInfo chat = AppManagerTest.install("com.example.chat", "Chat", 10123);
        // The id comes from the installed entry so that block acts on a real app; 60L << 20 is 60
        // MiB.
        Intent intent = new Intent(app, BackgroundUsageAlertActivity.class).putExtra("bad_app_id", chat.getId()).putExtra("bad_app_usage", 60L << 20);
        DataMode.Mobile.writeTo(intent);
        BackgroundUsageAlertActivity alert = Robolectric.buildActivity(BackgroundUsageAlertActivity.class, intent).setup().get();
        alert.findViewById(ResourceIds.bg_usage_alert_block).performClick();

        // The home screen opens on the blocked apps, which block the app half a second later.
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        // Robolectric records started activities but does not launch them, so the intent the alert
        // started is replayed into MainActivity by hand.
        Robolectric.buildActivity(MainActivity.class, shadowOf(alert).getNextStartedActivity()).setup();
        // Idling one second of main-looper time covers the half-second delay before the block.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The alert was opened in Mobile mode, yet both the true and the false variant must report
        // blocked.
        assertTrue(chat.isBlocked(true));
        assertTrue(chat.isBlocked(false));
    }
}
