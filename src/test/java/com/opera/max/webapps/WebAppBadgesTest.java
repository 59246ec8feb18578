package com.opera.max.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebAppBadgesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private WebAppManager.WebAppEntry app(String id) {
        return (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(id);
    }

    private SharedPreferences stored() {
        return context.getSharedPreferences("com.opera.max.web_app_badges", Context.MODE_PRIVATE);
    }

    @Test
    public void setBadgeBroadcastIsStoredAndNotificationReceiverClearsIt() {
        context.sendBroadcast(WebAppBadges.createSetBadgeIntent(context, "facebook", 3));
        ShadowLooper.idleMainLooper();
        assertEquals(3, WebAppBadges.getInstance().getBadgeCount(app("facebook")));
        assertEquals(3, stored().getInt("facebook", 0));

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
        assertEquals(2, WebAppBadges.getInstance().getTotalBadgeCount());

        WebAppBadges.getInstance().refresh();
        assertFalse(stored().contains("no_such_app"));
        assertEquals(2, stored().getInt("wikipedia", 0));
        WebAppBadges.getInstance().markWebAppUsed(app("wikipedia"));
        assertEquals(0, WebAppBadges.getInstance().getTotalBadgeCount());
    }
}
