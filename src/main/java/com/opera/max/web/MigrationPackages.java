package com.opera.max.web;

import com.opera.max.util.SdkPackageNames;

/**
 * The packages that may ask MigrationService for this app's data: the app's editions.
 */
final class MigrationPackages {
    static final String[] ALLOWED_PACKAGES = SdkPackageNames.getModesApiPackages();

    private MigrationPackages() {
    }
}
