package com.opera.max.web;

import android.content.Context;
import android.os.UserManager;

import com.opera.max.BoostApplication;
import com.opera.max.util.FeatureFlags;

/**
 * What this build is: its edition (read off the package name by FeatureFlags) and whether it is a
 * test build. A release build is never a test build.
 */
public final class BuildFlags {
    private static final boolean TEST_BUILD = false;

    private BuildFlags() {
    }

    public static boolean isTestBuild() {
        return TEST_BUILD;
    }

    /** The public edition. */
    public static boolean isDefaultEdition() {
        return FeatureFlags.getEdition().isPublic();
    }

    public static boolean isLiteBuild() {
        return FeatureFlags.getEdition().isLite();
    }

    /** The compact editions lay their screens out compactly. */
    public static boolean isFullLayout() {
        return !FeatureFlags.getEdition().isCompact();
    }

    /** The OEM edition sells no premium plans. */
    public static boolean isPremiumDisabled() {
        return FeatureFlags.getEdition().isSamsungOemEdition();
    }

    /** The sandboxed editions (OEM and Go) leave out the VPN locations and the device sweep. */
    public static boolean isRestrictedBuild() {
        return FeatureFlags.sandbox;
    }

    /** The device's owner does not let the user set up a VPN. */
    public static boolean isRestrictedDevice() {
        UserManager um = (UserManager) BoostApplication.getAppContext().getSystemService(Context.USER_SERVICE);
        return um != null && um.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
    }
}
