/*
 * Drives FcmService through Robolectric by passing onMessageReceived a RemoteMessage whose data
 * map carries a command key, then idling the main looper so queued work has run before anything is
 * read. A notification command must post a notification, found by its tag and the id 43, whose
 * title and text come from the data. A popup command must be stored as JSON in fcmPopupData
 * without its command key. With SettingsFacade.setVpnEnabled(false), neither command leaves a
 * stored popup or a posted notification.
 */
package com.opera.max.fcm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.opera.max.ui.dashboard.SettingsFacade;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    /**
     * Builds a data-only message from alternating key and value arguments, so message("command",
     * "popup", "title", "Off") carries {command=popup, title=Off}. With an odd count, the read of
     * kv[i + 1] throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage message(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    /**
     * Shadow of the application's NotificationManager, which lets a test look posted notifications
     * up by tag and id or count them.
     */
    private ShadowNotificationManager notifications() {
        Context c = RuntimeEnvironment.getApplication();
        return Shadows.shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void notificationCommandPostsTheNotification() {
        // On newer platform levels, posting needs the POST_NOTIFICATIONS runtime permission, and
        // the grant keeps that check out of the test's way.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        SettingsFacade.setVpnEnabled(true);
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        service.onMessageReceived(message("command", "notification", "title", "Hello", "body", "World", "tag", "t1"));
        // Runs the work the service queued on the main looper, so the notification exists before
        // it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The lookup uses the message's tag and the id 43. A null result would fail on the next
        // line with a NullPointerException, not an assertion error.
        Notification n = notifications().getNotification("t1", 43);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void popupCommandIsStoredWithoutTheCommandAndNothingRunsWhileDisabled() throws Exception {
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        // Off: the message is dropped.
        SettingsFacade.setVpnEnabled(false);
        service.onMessageReceived(message("command", "popup", "title", "Off"));
        service.onMessageReceived(message("command", "notification", "title", "Off", "tag", "t2"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Both disabled messages are checked together: no popup data is stored and no notification
        // is posted.
        assertEquals("", SettingsFacade.getSettings().fcmPopupData.getValue());
        assertEquals(0, notifications().size());

        SettingsFacade.setVpnEnabled(true);
        service.onMessageReceived(message("command", "popup", "title", "Upgrade"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        JSONObject json = new JSONObject(SettingsFacade.getSettings().fcmPopupData.getValue());
        assertEquals("Upgrade", json.getString("title"));
        // The command key only selects the handling and is dropped before storage, so the stored
        // JSON keeps the other fields such as title.
        assertTrue(!json.has("command"));
    }

    @Test
    public void eachNotificationOpensWithItsOwnData() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        SettingsFacade.setVpnEnabled(true);
        // Two messages for the home screen, each handled by a fresh start of the service.
        Robolectric.buildService(FcmService.class).create().get()
                .onMessageReceived(message("command", "notification", "title", "Sale", "tag", "t1", "offer", "first"));
        // Each message goes to its own service instance, so the offer data must travel with each
        // notification rather than live in the service object.
        Robolectric.buildService(FcmService.class).create().get()
                .onMessageReceived(message("command", "notification", "title", "Sale", "tag", "t2", "offer", "second"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The user taps the older notification first.
        PendingIntent first = notifications().getNotification("t1", 43).contentIntent;
        // Sending the older PendingIntent after the newer one was made checks that the newer one
        // left the older one's extras intact.
        first.send();
        // Robolectric records the activity that the PendingIntent launched in the application's
        // started-activity queue.
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("first", opened.getStringExtra("offer"));
    }
}
