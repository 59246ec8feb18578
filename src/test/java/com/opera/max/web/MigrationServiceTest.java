/*
 * Sends Messenger requests to the shutdown and migration services and collects their replies on
 * the main looper. The shutdown test checks that the reply is held until the VPN reports it has
 * stopped. The migration test checks that a caller is answered only when its uid belongs to an
 * installed edition package.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** The services that another edition of the app binds to take this app's data over. */
@RunWith(RobolectricTestRunner.class)
public class MigrationServiceTest {
    private final List<Message> replies = new ArrayList<>();
    /**
     * Each reply is copied with Message.obtain because the looper recycles a message once it has
     * been handled, so keeping m itself would keep a reused object.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));

    /**
     * Sends a message with only what set and this test's reply messenger, then drains the main
     * looper so that the request and any reply have been handled before the caller asserts.
     */
    private void send(IBinder service, int what) throws RemoteException {
        Message request = Message.obtain(null, what);
        request.replyTo = replyTo;
        new Messenger(service).send(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutdownIsAnsweredOnceTheVpnHasStopped() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        // The service state is marked bound and the controller enabled, so there is a running VPN
        // for the shutdown to wait on.
        vpn.getServiceState().onBound();
        vpn.getController().setEnabled(true);
        send(Robolectric.buildService(ShutdownService.class).create().get().onBind(new Intent()), 1);
        // No reply yet: the request is held while the VPN is up.
        assertTrue(replies.isEmpty());

        // Reporting the VPN as stopped releases the held request, and the single reply must carry
        // arg1 0.
        VpnStateManager.onVpnStopped(app, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertEquals(0, replies.get(0).arg1);
    }

    @Test
    public void migrationAnswersOnlyTheAppsEditions() throws RemoteException {
        PackageInfo edition = new PackageInfo();
        edition.packageName = "com.opera.max.oem";
        edition.applicationInfo = new ApplicationInfo();
        edition.applicationInfo.packageName = edition.packageName;
        edition.applicationInfo.uid = 10200;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(edition);
        IBinder service = Robolectric.buildService(MigrationService.class).create().get().onBind(new Intent());

        // 10300 matches no installed package, so the request gets no reply at all.
        ShadowBinder.setCallingUid(10300);
        send(service, 1);
        assertTrue(replies.isEmpty());

        // 10200 is the uid given to the installed com.opera.max.oem package.
        ShadowBinder.setCallingUid(10200);
        send(service, 1);
        // Migration is disabled in this version: the edition hears that it failed.
        assertEquals(1, replies.size());
        assertEquals(-1, replies.get(0).arg1);
    }
}
