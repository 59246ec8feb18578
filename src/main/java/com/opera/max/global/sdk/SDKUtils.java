/*
 * Decides whether the process calling in over Binder may use the SDK by comparing its uid with uid
 * sets built from package names. init resolves each listed package through PackageManager once and
 * caches the uids in static sets. isCallerAllowed, isModesApiCaller and isOwnCaller then only look
 * up the current calling uid. Every public entry point synchronizes on the class, so a lookup
 * never sees a set halfway through a rebuild. PackageUpdatesReceiver clears the initialized flag
 * and reruns init on package broadcasts, because installs and removals change which uids exist.
 */
package com.opera.max.global.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.opera.max.AppConfig;
import com.opera.max.shared.utils.SharedSBrowserUtils;
import com.opera.max.util.SdkPackageNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDKUtils {
    /**
     * Makes init return at once on repeat calls; only reset clears it.
     */
    private static boolean initialized;
    private static int appUid;
    public enum SdkMode {
        ModesSDK
    }
    /**
     * Allowed uids per mode. The ModesSDK set combines the Modes API, own and SBrowser packages,
     * plus any packages listed in the config string.
     */
    private static final Map<SdkMode, HashSet<Integer>> uidsByMode = new HashMap<SdkMode, HashSet<Integer>>();
    private static final Set<Integer> modesApiUids = new HashSet<Integer>();
    private static final Set<Integer> ownUids = new HashSet<Integer>();

    public synchronized static void init(Context context) {
        if (initialized) {
            return;
        }
        appUid = context.getApplicationInfo().uid;
        uidsByMode.clear();

        List<String> packageNames = new ArrayList<String>();
        String[] modesApiPackages = SdkPackageNames.getModesApiPackages();
        String[] ownPackages = new String[]{ SdkPackageNames.getOwnPackageName() };
        String[] sbrowserPackages = SharedSBrowserUtils.SBROWSER_PACKAGES;
        packageNames.addAll(Arrays.asList(modesApiPackages));
        packageNames.addAll(Arrays.asList(ownPackages));
        packageNames.addAll(Arrays.asList(sbrowserPackages));
        // The three package groups are merged into one array so that a single call fills the
        // ModesSDK set.
        addUidsForMode(context, SdkMode.ModesSDK, packageNames.toArray(new String[packageNames.size()]));

        modesApiUids.clear();
        addUidsToSet(context, modesApiUids, modesApiPackages);

        ownUids.clear();
        addUidsToSet(context, ownUids, ownPackages);

        if (AppConfig.MODES_API_ENABLED_PACKAGES != null) {
            // Extra packages come from a comma-separated config string, and the regex also strips
            // spaces around commas, so "a , b" yields "a" and "b". addUidsForMode adds them to the
            // existing set rather than replacing it.
            addUidsForMode(context, SdkMode.ModesSDK, AppConfig.MODES_API_ENABLED_PACKAGES.split("\\s*,\\s*"));
        }

        initialized = true;
    }

    public synchronized static boolean isCallerAllowed(SdkMode mode) {
        // Outside an incoming transaction Binder.getCallingUid returns the app's own uid, so
        // in-process calls pass here.
        if (Binder.getCallingUid() == appUid) {
            return true;
        }

        if (mode == SdkMode.ModesSDK) {
        }

        return uidsByMode.get(mode).contains(Binder.getCallingUid());
    }

    private synchronized static void reset(Context context) {
        initialized = false;
        init(context);
    }

    private static void addUidsForMode(Context context, SdkMode mode, String[] packages) {
        // Creates the set only on first use, so later calls for the same mode add to it.
        if (!uidsByMode.containsKey(mode)) {
            uidsByMode.put(mode, new HashSet<Integer>());
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageId: packages) {
            try {
                // A package that is not installed throws NameNotFoundException and is skipped, so
                // it simply contributes no uid.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageId, 0);
                if (appInfo != null) {
                    uidsByMode.get(mode).add(appInfo.uid);
                }
            } catch (PackageManager.NameNotFoundException ex) {}
        }
    }

    public synchronized static boolean isModesApiCaller() {
        return modesApiUids.contains(Binder.getCallingUid());
    }

    public synchronized static boolean isOwnCaller() {
        return ownUids.contains(Binder.getCallingUid());
    }

    private static void addUidsToSet(Context context, Set<Integer> uids, String[] packages) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageId: packages) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageId, 0);
                if (appInfo != null) {
                    uids.add(appInfo.uid);
                }
            } catch (PackageManager.NameNotFoundException ex) {}
        }
    }

    public static class PackageUpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry the package name as the scheme-specific part of their data
            // URI. Any such broadcast triggers a full rebuild of all uid sets.
            if (intent.getData() != null && intent.getData().getSchemeSpecificPart() != null) {
                reset(context);
            }
        }
    }
}
