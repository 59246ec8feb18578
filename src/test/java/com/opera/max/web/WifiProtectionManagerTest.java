/*
 * Tests WifiProtectionManager's open network alert by sending intents to its NotificationReceiver
 * activity and by simulating Wi-Fi joins through Robolectric's connectivity and Wi-Fi shadows.
 * joinOpenWifi is the shared step: it sets the shadows' connection and network info, sends the
 * connectivity broadcast and idles the main looper. After each join the tests read notification 50
 * from the shadow NotificationManager. The cases are the scan action, a snooze lasting up to a
 * day, a tapped alert coming back, and a joined network reaching the Wi-Fi history screen.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.WifiNetworksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The Wi-Fi alert's actions: "scan" opens the scan screen, "snooze" keeps the alert quiet. */
@RunWith(RobolectricTestRunner.class)
public class WifiProtectionManagerTest {
    @Test
    public void scanActionOpensScan() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is an activity, so the action is delivered by building that activity with
        // an intent that carries the scan action.
        Intent intent = new Intent(app, WifiProtectionManager.NotificationReceiver.class).setAction("com.samsung.max.wifi.scan.alert.scan");
        Robolectric.buildActivity(WifiProtectionManager.NotificationReceiver.class, intent).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Intent does not override equals, so both intents are turned into URI strings and
        // compared as text.
        assertEquals(BoostNotificationManager.createScanIntent(app).toUri(0), started.toUri(0));
    }

    /** The device joins an open network (null: leaves it), as the system reports it. */
    public static void joinOpenWifi(Application app, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        if (ssid != null) {
            // The WifiInfo carries the SSID's bytes and the open security type.
            info = new WifiInfo.Builder().setSsid(ssid.getBytes()).setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN).build();
            ((ShadowWifiInfo) Shadow.extract(info)).setSupplicantState(SupplicantState.COMPLETED);
        }
        // With null, the connection info is cleared, which is how the helper models leaving the
        // network.
        shadowOf(wm).setConnectionInfo(info);
        // The active network is cleared on leave and set to a connected Wi-Fi network on join, to
        // match the connection info.
        shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the receivers of the broadcast run, so any alert is already posted or
        // removed when the helper returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void snoozeKeepsTheAlertQuietOnReconnect() {
        Application app = RuntimeEnvironment.getApplication();
        // Posting notifications needs this runtime permission on newer platform levels, so it is
        // granted before any join.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        joinOpenWifi(app, "CafeFree");
        Notification alert = shadowOf(manager).getNotification(50);
        assertNotNull(alert);

        // The first action's PendingIntent is unwrapped through its shadow to get the intent it
        // would send.
        Intent snooze = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.samsung.max.wifi.scan.alert.snooze", snooze.getAction());
        // The snooze intent is delivered to the receiver, after which the shown alert is gone.
        Robolectric.buildActivity(WifiProtectionManager.NotificationReceiver.class, snooze).setup();
        assertNull(shadowOf(manager).getNotification(50));

        joinOpenWifi(app, null);
        joinOpenWifi(app, "CafeFree");
        // Leaving and rejoining the same network during the snooze keeps the alert away.
        assertNull(shadowOf(manager).getNotification(50));

        // A day later the alert is back.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        joinOpenWifi(app, null);
        joinOpenWifi(app, "CafeFree");
        // After the clock moves on a day, the same leave and join bring the alert back, so the
        // snooze ends within a day.
        assertNotNull(shadowOf(manager).getNotification(50));
    }

    /** An alert that the user tapped comes back on the next join: it shows up to its count a day. */
    @Test
    public void aTappedAlertComesBackOnTheNextJoin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        joinOpenWifi(app, "CafeFree");
        Notification alert = shadowOf(manager).getNotification(50);
        assertNotNull(alert);
        // The content intent, which is the one a tap sends, is fed to the receiver, and the alert
        // is then gone.
        Robolectric.buildActivity(WifiProtectionManager.NotificationReceiver.class,
                shadowOf(alert.contentIntent).getSavedIntent()).setup();
        assertNull(shadowOf(manager).getNotification(50));

        joinOpenWifi(app, null);
        // Leaving does not post the alert again; the next join does.
        assertNull(shadowOf(manager).getNotification(50));
        joinOpenWifi(app, "CafeFree");
        assertNotNull(shadowOf(manager).getNotification(50));
    }

    @Test
    public void joinedNetworkReachesTheWifiHistory() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine and background location access are granted and location is switched on before the
        // join whose network must reach the history.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        joinOpenWifi(app, "CafeFree");
        // The premium plan is set before the Wi-Fi networks screen is opened.
        PlanManager.getInstance().setPlan(PlanManager.PlanTier.Premium);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WifiNetworksActivity.launch(host, null);
        // The screen is built from the intent that launch recorded on the host.
        WifiNetworksActivity networks = Robolectric.buildActivity(WifiNetworksActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // A lookup waits for the tasks queued ahead of it: the save, then the screen's load.
        AsyncWebManager.getInstance(app).lookup("");
        // One second of looper time lets the queued save and load finish and post their results.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The plural for one, with %d replaced by 1, gives the summary text expected for a single
        // saved network.
        assertEquals(app.getResources().getQuantityString(R.plurals.wifiNetworks, 1).replace("%d", "1"),
                ((TextView) networks.findViewById(R.id.wifiHistorySummary)).getText().toString());
    }
}
