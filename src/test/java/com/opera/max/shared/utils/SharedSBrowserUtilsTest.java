package com.opera.max.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedSBrowserUtilsTest {
    @Test
    public void aPackageBroadcastFromTheManifestReceiverMakesDetectionRunAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(SharedSBrowserUtils.getBrowserPackage(app));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.sec.android.app.sbrowser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The null of the first detection is cached until a package broadcast arrives.
        assertNull(SharedSBrowserUtils.getBrowserPackage(app));

        // The receiver that the manifest declares for the broadcast gets it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sec.android.app.sbrowser"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        for (ResolveInfo receiver : receivers) {
            if (receiver.activityInfo.name.equals(SharedSBrowserUtils.PackageUpdatesReceiver.class.getName())) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, added);
            }
        }
        assertEquals("com.sec.android.app.sbrowser", SharedSBrowserUtils.getBrowserPackage(app));
    }
}
