/*
 * Helpers install a fake internet app into Robolectric's package manager, deliver the
 * package-added broadcast straight to the app list's receiver, and poll until the list reflects
 * it. The test uses them to check that a new package appears under its label. Other tests in the
 * package reuse install and awaitApp to get an app entry with a known uid.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app list follows the packages that the system installs and removes. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * Polls up to 100 times, 50 ms apart (about 5 s at most), draining the main looper each round,
     * until the package's presence in the list matches present. It returns the lookup either way,
     * so a timeout shows up as a wrong null or non-null result rather than an exception.
     */
    public static AppManager.AppInfo awaitApp(String packageName, boolean present) throws InterruptedException {
        AppManager manager = AppManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && (manager.findAppByPackage(packageName, 0) != null) != present; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.findAppByPackage(packageName, 0);
    }

    /** The system installs an internet app under the uid and tells the app list; returns its entry. */
    public static AppManager.AppInfo install(String packageName, String label, int uid) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(info);

        // The receiver is called directly with a package: URI naming the new package. The entry is
        // then awaited because the test does not assume the list has updated by the time onReceive
        // returns.
        new AppManager.PackageUpdatesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        return awaitApp(info.packageName, true);
    }

    @Test
    public void installedPackageJoinsTheAppList() throws InterruptedException {
        // Waiting for absence first confirms the package is not listed before it is installed.
        assertNull(awaitApp("com.example.game", false));
        AppManager.AppInfo added = install("com.example.game", "Game", 10123);
        assertNotNull(added);
        assertEquals("Game", added.getLabel());
    }
}
