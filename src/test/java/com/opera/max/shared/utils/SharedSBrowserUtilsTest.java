/*
 * Checks that SharedSBrowserUtils.getBrowserPackage caches its detection result. With no matching
 * package installed it returns null, and installing the package does not change that answer. Only
 * delivering ACTION_PACKAGE_ADDED to the manifest-declared
 * SharedSBrowserUtils.PackageUpdatesReceiver makes it detect the package.
 */
package com.opera.max.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.opera.max.BoostUIServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedSBrowserUtilsTest {
    @Test
    public void aPackageBroadcastFromTheManifestReceiverMakesDetectionRunAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This first call fills the cache, and the second null assertion depends on it.
        assertNull(SharedSBrowserUtils.getBrowserPackage(app));

        // Only packageName and applicationInfo are filled in, which is enough for the shadow
        // package manager to list the package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sec.android.app.sbrowser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The null of the first detection is cached until a package broadcast arrives.
        assertNull(SharedSBrowserUtils.getBrowserPackage(app));

        // The receiver that the manifest declares for the broadcast gets it.
        BoostUIServiceTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sec.android.app.sbrowser")),
                SharedSBrowserUtils.PackageUpdatesReceiver.class);
        assertEquals("com.sec.android.app.sbrowser", SharedSBrowserUtils.getBrowserPackage(app));
    }
}
