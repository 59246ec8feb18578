/*
 * Tests WebAppBadges, which keeps a badge count for each web app both in memory and in the
 * SharedPreferences file that stored() reads. Counts arrive as set-badge broadcasts or through a
 * direct BadgeReceiver call. They are cleared by the NotificationReceiver's clear action, by
 * marking the web app as used, or by dismissing the web app's notification. Each test checks the
 * in-memory count from getInstance() and the stored value side by side.
 */
package com.opera.max.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.opera.max.ui.dashboard.UltraAppOverlayActivity;
import com.opera.max.web.AppManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebAppBadgesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks up the entry for an id in WebAppManager's app map; the cast throws ClassCastException
     * if the entry under that id has another type.
     */
    private WebAppManager.WebAppEntry app(String id) {
        return (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(id);
    }

    private SharedPreferences stored() {
        return context.getSharedPreferences("com.opera.max.web_app_badges", Context.MODE_PRIVATE);
    }

    @Test
    public void setBadgeBroadcastIsStoredAndNotificationReceiverClearsIt() {
        context.sendBroadcast(WebAppBadges.createSetBadgeIntent(context, "facebook", 3));
        // A broadcast sent by sendBroadcast reaches its receiver only when the main looper runs,
        // so the looper is idled before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(3, WebAppBadges.getInstance().getBadgeCount(app("facebook")));
        // The stored value is kept under the web app id as the key.
        assertEquals(3, stored().getInt("facebook", 0));

        // The receiver is called directly with the clear action and the id in the extra, and
        // afterwards the key is removed rather than set to 0.
        new WebAppBadges.NotificationReceiver().onReceive(context,
                new Intent("com.opera.max.webapps.action.CLEAR_BADGE").putExtra("extra.package.name", "facebook"));
        assertEquals(0, WebAppBadges.getInstance().getBadgeCount(app("facebook")));
        assertFalse(stored().contains("facebook"));
    }

    @Test
    public void unknownWebAppsCountNowhereAndRefreshDropsThem() {
        WebAppBadges.BadgeReceiver receiver = new WebAppBadges.BadgeReceiver();
        receiver.onReceive(context, WebAppBadges.createSetBadgeIntent(context, "wikipedia", 2));
        receiver.onReceive(context, WebAppBadges.createSetBadgeIntent(context, "no_such_app", 5));
        // The total is 2: the count of 5 for an id that has no web app is left out.
        assertEquals(2, WebAppBadges.getInstance().getTotalBadgeCount());

        WebAppBadges.getInstance().refresh();
        // refresh drops the stored count of the unknown id and keeps the known one at 2.
        assertFalse(stored().contains("no_such_app"));
        assertEquals(2, stored().getInt("wikipedia", 0));
        WebAppBadges.getInstance().markWebAppUsed(app("wikipedia"));
        // Marking the web app as used brings the total to 0.
        assertEquals(0, WebAppBadges.getInstance().getTotalBadgeCount());
    }

    @Test
    public void dismissingTheWebAppNotificationClearsItsBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Installing the native app sets up the case that the overlay notification below relies
        // on.
        assertNotNull(AppManagerTest.install("com.facebook.katana", "Facebook", 10200));
        context.sendBroadcast(WebAppBadges.createSetBadgeIntent(context, "facebook", 3));
        ShadowLooper.idleMainLooper();

        // The native app is used: the web app's notification offers the web app instead.
        UltraAppOverlayActivity.showOverlayNotification("com.facebook.katana");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found by tag and id: the web app id and 2.
        Notification shown = shadowOf(manager).getNotification("facebook", 2);
        assertNotNull(shown);
        // Sending the delete intent acts as the user dismissing the notification; after idling,
        // both the badge and its stored key are gone.
        shown.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, WebAppBadges.getInstance().getBadgeCount(app("facebook")));
        assertFalse(stored().contains("facebook"));
    }
}
