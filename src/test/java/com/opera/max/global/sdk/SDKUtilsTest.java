/*
 * Checks that SDKUtils decides caller access from package state that it refreshes on a package
 * broadcast. After init, a package named by SdkPackageNames.getModesApiPackages() is installed
 * under uid 12345. That uid is refused until ACTION_PACKAGE_ADDED reaches
 * SDKUtils.PackageUpdatesReceiver; after that it is allowed as a modes API caller that is not the
 * app itself.
 */
package com.opera.max.global.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.opera.max.BoostUIServiceTest;
import com.opera.max.util.SdkPackageNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SDKUtilsTest {
    @Test
    public void anInstalledModesApiPackageIsAllowedOnceThePackageBroadcastArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SDKUtils.init(app);
        // Index 1 needs the array to hold at least two names.
        String name = SdkPackageNames.getModesApiPackages()[1];
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = 12345;
        shadowOf(app.getPackageManager()).installPackage(info);
        // From here, Binder.getCallingUid() returns the installed package's uid, so
        // isCallerAllowed judges that package.
        ShadowBinder.setCallingUid(12345);
        assertFalse(SDKUtils.isCallerAllowed(SDKUtils.SdkMode.ModesSDK));

        BoostUIServiceTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)),
                SDKUtils.PackageUpdatesReceiver.class);
        assertTrue(SDKUtils.isCallerAllowed(SDKUtils.SdkMode.ModesSDK));
        assertTrue(SDKUtils.isModesApiCaller());
        assertFalse(SDKUtils.isOwnCaller());
    }
}
