/*
 * Feeds three package broadcasts straight to the logger's receiver and reads the log back: an
 * install of a, a removal of a flagged as replacing, and a removal of b. Exactly two entries must
 * appear, in that order, because a replacing removal is the first half of an update.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Installs and uninstalls are appended to the log; the removal half of an update is not. */
@RunWith(RobolectricTestRunner.class)
public class InstallUninstallLoggerTest {
    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), draining the main looper, until the log
     * holds at least size entries. It then returns the log whatever its size, and the caller's
     * size assertion catches a timeout.
     */
    private static List<InstallUninstallLogger.LogEntry> awaitLog(int size) throws InterruptedException {
        for (int i = 0; i < 100 && InstallUninstallLogger.getInstance().readLog().size() < size; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return InstallUninstallLogger.getInstance().readLog();
    }

    @Test
    public void packageBroadcastsAreLogged() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        InstallUninstallLogger.PackageUpdatesReceiver receiver = new InstallUninstallLogger.PackageUpdatesReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a")));
        assertEquals(1, awaitLog(1).size());
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.b")));
        // If the replacing removal were logged, the second entry would name a and not b, so the
        // order checks catch it even when the wait stops at two entries.
        List<InstallUninstallLogger.LogEntry> log = awaitLog(2);
        assertEquals(2, log.size());
        assertEquals("com.example.a", log.get(0).packageName);
        assertEquals(InstallUninstallLogger.EventType.INSTALL, log.get(0).eventType);
        assertEquals("com.example.b", log.get(1).packageName);
        assertEquals(InstallUninstallLogger.EventType.UNINSTALL, log.get(1).eventType);
    }
}
