/*
 * The first test maps the keyguard's secure state and two secure settings to a
 * LockScreenVisibility value, changing one input at a time. The settings it writes stay set for
 * its later steps, so the order of those steps matters. The second test starts the listener
 * service, feeds it posted and removed notifications, and counts callback calls before and after
 * the callback is removed.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock screen shows the device's notifications as the system's lock screen settings allow. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerManagerTest {
    @Test
    public void visibilityFollowsTheLockScreenSettings() {
        Context context = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        shadowOf(keyguard).setIsKeyguardSecure(false);
        // With no secure keyguard and neither setting written, everything is visible.
        assertEquals(NotificationListenerManager.LockScreenVisibility.ALL_VISIBLE, NotificationListenerManager.getLockScreenVisibility(context));

        shadowOf(keyguard).setIsKeyguardSecure(true);
        // A secure keyguard on its own hides only secret content.
        assertEquals(NotificationListenerManager.LockScreenVisibility.SECRET_HIDDEN, NotificationListenerManager.getLockScreenVisibility(context));
        Settings.Secure.putInt(context.getContentResolver(), "lock_screen_allow_private_notifications", 0);
        // With private notifications turned off on a secure lock, the value must hide private
        // content and therefore some content.
        NotificationListenerManager.LockScreenVisibility sensitiveHidden = NotificationListenerManager.getLockScreenVisibility(context);
        assertTrue(sensitiveHidden.hidesPrivateContent());
        assertTrue(sensitiveHidden.hidesAnyContent());

        // Notifications turned off give ALL_HIDDEN even after the keyguard is made insecure again,
        // so this setting outweighs the keyguard state.
        Settings.Secure.putInt(context.getContentResolver(), "lock_screen_show_notifications", 0);
        shadowOf(keyguard).setIsKeyguardSecure(false);
        assertEquals(NotificationListenerManager.LockScreenVisibility.ALL_HIDDEN, NotificationListenerManager.getLockScreenVisibility(context));
    }

    @Test
    public void connectedListenerTellsCallbacksOfChanges() {
        NotificationListenerManager manager = NotificationListenerManager.getInstance();
        int[] calls = new int[1];
        NotificationListenerManager.NotificationCallback callback = () -> calls[0]++;
        manager.addCallback(callback);
        NotificationListenerManager.ListenerService service = Robolectric.setupService(NotificationListenerManager.ListenerService.class);
        service.onListenerConnected();

        // Null notifications are enough because only the callback count is checked. The post and
        // the removal count 2, and the post after removeCallback adds nothing.
        service.onNotificationPosted(null);
        service.onNotificationRemoved(null);
        manager.removeCallback(callback);
        service.onNotificationPosted(null);

        assertEquals(2, calls[0]);
        assertTrue(manager.getActiveNotifications().isEmpty());
        service.onListenerDisconnected();
        assertFalse(NotificationListenerManager.isAccessGranted(RuntimeEnvironment.getApplication()));
    }
}
