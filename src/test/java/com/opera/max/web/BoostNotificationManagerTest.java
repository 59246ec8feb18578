/*
 * Deletes the generic channel and the first requested-from-API channel, sends a locale-changed
 * broadcast, and checks that both channels exist again once the main looper drains.
 */
package com.opera.max.web;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A locale change makes the generic and requested notification channels anew, in the new language. */
@RunWith(RobolectricTestRunner.class)
public class BoostNotificationManagerTest {
    @Test
    public void localeChangeRecreatesChannels() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.deleteNotificationChannel("generic");
        nm.deleteNotificationChannel("requestedFromAPI_1");
        // The null check proves the deletion took effect, so the later non-null results come from
        // the broadcast.
        assertNull(nm.getNotificationChannel("generic"));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Robolectric delivers broadcasts on the main looper, so the looper must be idled before
        // the channels are read.
        ShadowLooper.idleMainLooper();
        assertNotNull(nm.getNotificationChannel("generic"));
        assertNotNull(nm.getNotificationChannel("requestedFromAPI_1"));
    }
}
