/*
 * Checks that NotificationControlService cancels the notification posted under id 4 and stops
 * itself. The test posts that notification first, on the generic channel, then runs the service
 * through one create and start command.
 */
package com.opera.max;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.opera.max.global.R;
import com.opera.max.web.BoostNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationControlServiceTest {
    @Test
    public void takesAwayTheSavingsNotificationAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // ensureChannel creates the generic channel if needed and returns its id; the builder
        // needs an existing channel id on Android O and later.
        String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.GenericChannel);
        // A small icon is set because the framework rejects notifications without one.
        manager.notify(4, new NotificationCompat.Builder(app, channel).setSmallIcon(R.drawable.ic_notification_logo).build());

        NotificationControlService service = Robolectric.buildService(NotificationControlService.class,
                new Intent(app, NotificationControlService.class)).create().startCommand(0, 1).get();
        assertNull(shadowOf(manager).getNotification(4));
        // isStoppedBySelf is true only if the service called stopSelf, not if it was stopped from
        // outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
