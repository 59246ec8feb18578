/*
 * Finds which of three known browser package names is installed and caches the answer in static
 * fields. getBrowserPackage runs detection only while browserChecked is false, and detection then
 * sets it true. PackageUpdatesReceiver sets it back to false when a package broadcast names one of
 * the known packages, so the next getBrowserPackage call checks again. The answer is null when
 * none of the packages is installed.
 */
package com.opera.max.shared.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class SharedSBrowserUtils {
    /**
     * Order sets preference: detection takes the first entry that is installed, so if the first
     * two are both present, the first one is returned.
     */
    public static final String[] SBROWSER_PACKAGES = { "com.samsung.android.sbrowser", "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.beta" };

    // Forces the browser package to be detected again when one of the known packages changes.
    public static class PackageUpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getData();
            if (uri == null)
                return;
            // For package broadcasts the data URI has the form "package:<name>", so the
            // scheme-specific part is the bare package name.
            String packageName = uri.getSchemeSpecificPart();
            if (packageName == null)
                return;
            for (String sbrowserPackage : SBROWSER_PACKAGES) {
                if (packageName.equals(sbrowserPackage)) {
                    setBrowserChecked(false);
                    break;
                }
            }
        }
    }

    private static String browserPackage = null;
    /**
     * False means the next getBrowserPackage call runs detection; true with a null browserPackage
     * means none was found.
     */
    private static boolean browserChecked = false;

    public static synchronized String getBrowserPackage(Context context) {
        if (!browserChecked)
            detectBrowserPackage(context);
        return browserPackage;
    }

    private static synchronized void detectBrowserPackage(Context context) {

        PackageManager packageManager = context.getPackageManager();
        String detectedPackage = null;

        for (String sbrowserPackage : SBROWSER_PACKAGES) {
            boolean found = true;
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, which the catch turns into found = false.
                found = packageManager.getApplicationInfo(sbrowserPackage, 0) != null;
            } catch (PackageManager.NameNotFoundException ex) {
                found = false;
            }
            if (found) {
                detectedPackage = sbrowserPackage;
                break;
            }
        }
        browserPackage = detectedPackage;
        setBrowserChecked(true);
    }

    private static synchronized void setBrowserChecked(boolean checked) {
        browserChecked = checked;
    }
}
