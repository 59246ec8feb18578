package com.opera.max.util;

import com.opera.max.BoostApplication;

/**
 * The packages that the SDK lets in: the app's own, and those of the app's editions, which may
 * use each other's modes API.
 */
public final class SdkPackageNames {

    private static final String[] MODES_API_PACKAGES = {
            "com.opera.max.global", "com.opera.max.oem", "com.samsung.max.go"
    };

    private SdkPackageNames() {
    }

    public static String[] getModesApiPackages() {
        return MODES_API_PACKAGES.clone();
    }

    public static String getOwnPackageName() {
        return BoostApplication.getAppContext().getPackageName();
    }
}
