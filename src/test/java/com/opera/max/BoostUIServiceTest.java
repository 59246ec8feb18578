/*
 * Tests the boost UI service in Robolectric: how it starts at boot, how it stops, and how its
 * savings notification follows the user's setting and the VPN's state. The deliver helper finds
 * the manifest receivers that resolve for an intent and calls onReceive on a new instance of the
 * wanted class. Each test drives the service through a ServiceController and reads the started and
 * stopped service queues and the posted notifications from Robolectric's shadows.
 */
package com.opera.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.vpn.NativeVPNService;
import com.opera.max.web.VpnStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs on Robolectric, so the app's manifest, package manager and notification manager are
 * simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostUIServiceTest {
    /** Delivers the broadcast to the manifest's receiver of the given class. */
    public static void deliver(Application app, Intent intent, Class<? extends BroadcastReceiver> type) throws Exception {
        // Stays false when no resolved receiver has the given class name, so the final assertion
        // fails and names the class and the action.
        boolean found = false;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (info.activityInfo.name.equals(type.getName())) {
                // Requires a public no-argument constructor; a fresh instance per delivery matches
                // how the system treats manifest receivers.
                type.getDeclaredConstructor().newInstance().onReceive(app, intent);
                found = true;
            }
        }
        // Also checks that the manifest declares the receiver for this action, not only that the
        // receiver class exists.
        assertTrue(type.getName() + " declared for " + intent.getAction(), found);
    }

    @Test
    public void bootStartsTheServiceWhichNeedsTheNativeLibraryToBoost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AUTO_START must be on for the boot receiver to start anything; the last test sets it off
        // and expects no start.
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.AUTO_START, true);
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED), BoostUIService.StartAtBootReceiver.class);

        // getNextStartedService pops the oldest queued start intent, or returns null when the
        // queue is empty.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(BoostUIService.class.getName(), started.getComponent().getClassName());
        // The boot receiver's own intent is used, so the service sees exactly what the receiver
        // sent; flags and startId are both 0.
        ServiceController<BoostUIService> service = Robolectric.buildService(BoostUIService.class, started).create().startCommand(0, 0);
        assertTrue(BoostUIService.isStarted());
        // No native library here: the VPN is not asked for.
        assertFalse(BoostApplication.isNativeLoaded());
        // With no native library the VPN stays off, and the null below shows that no other service
        // (such as the VPN service) was queued to start.
        assertFalse(VpnStateManager.isVpnEnabled());
        assertNull(shadowOf(app).getNextStartedService());

        // StopReceiver only asks for a stop; Robolectric records the request but does not run
        // onDestroy, so the controller destroys the service by hand.
        BoostUIService.StopReceiver stop = new BoostUIService.StopReceiver();
        stop.onReceive(app, new Intent());
        assertEquals(BoostUIService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(BoostUIService.isStarted());
    }

    @Test
    public void runningServiceShowsTheSavingsNotificationWhileTheUserWantsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so that posting notifications is allowed on SDK levels that
        // require it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFacade.setNotificationState(AppSettings.NotificationState.PinnedToTop);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ServiceController<BoostUIService> service = Robolectric.buildService(BoostUIService.class,
                new Intent(app, BoostUIService.class)).create().startCommand(0, 0);
        // Runs the work the service posted to the main thread, which is where the notification
        // gets posted.
        ShadowLooper.idleMainLooper();
        // getNotification(4) returns the notification posted under id 4 with no tag, or null once
        // it is cancelled.
        assertNotNull(shadowOf(manager).getNotification(4));

        // The settings switch turns it off while the service runs.
        SettingsFacade.setNotificationState(AppSettings.NotificationState.Disabled);
        // Idling lets the service react to the changed setting before the check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(manager).getNotification(4));
        service.destroy();
    }

    /** Asked for, the VPN whose service stopped on error does not run: the notification says disconnected. */
    @Test
    public void savingsNotificationSaysDisconnectedWhileTheVpnDoesNotRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFacade.setNotificationState(AppSettings.NotificationState.PinnedToTop);
        // Sets the private static flag by reflection, so isNativeLoaded() reports true without any
        // library being loaded.
        ReflectionHelpers.setStaticField(BoostApplication.class, "nativeLoaded", true); // the device's VPN library
        // A null prepare result makes VpnService.prepare return null, meaning no consent screen is
        // needed.
        ShadowVpnService.setPrepareResult(null); // the user has granted the VPN
        ServiceController<BoostUIService> ui = Robolectric.buildService(BoostUIService.class,
                new Intent(app, BoostUIService.class)).create().startCommand(0, 0);
        // startBoostIfAllowed queues a start of BoostUIService; that intent is fed to the running
        // controller as a second start command (startId 1).
        BoostUIService.startBoostIfAllowed(app);
        ui.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // The next queued start is the VPN service's own; it is run in a separate controller.
        ServiceController<NativeVPNService> vpn = Robolectric.buildService(NativeVPNService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        // Polls while idling the main looper until the VPN service calls stopSelf, for about 20
        // seconds at most; a timeout fails the test.
        assertTrue(ServerApplication.waitFor(() -> shadowOf(vpn.get()).isStoppedBySelf()));
        vpn.destroy();
        ShadowLooper.idleMainLooper();
        // The VPN is still enabled as asked, although its service has stopped, which is the state
        // the notification must report.
        assertTrue(VpnStateManager.isVpnEnabled());

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
        // The RemoteViews are inflated into a FrameLayout parent so their TextViews can be looked
        // up and read.
        View views = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.disconnected), ((TextView) views.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.connectMessage), ((TextView) views.findViewById(R.id.message)).getText().toString());
        ui.destroy();
    }

    @Test
    public void bootDoesNothingWithoutAutoStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.AUTO_START, false);
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED), BoostUIService.StartAtBootReceiver.class);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
