package com.opera.max.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.opera.max.BoostApplication;
import com.opera.max.shared.utils.SharedSBrowserUtils;

/**
 * Offers an update of the installed browser when it is older than the version that the client
 * configuration asks for ("sbrowser.min_version"), until the browser is updated. The offer
 * counts as dismissed once it has been seen.
 */
public class SBrowserUpdateManager {

    private static final String KEY_MIN_VERSION = "sbrowser.min_version";
    private static final String KEY_SEEN_VERSION = "seen_min_version";

    private static SBrowserUpdateManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    /** An update of the browser package, to the configured version. */
    public class UpdateInfo {
        private final String packageName;
        private final int minVersion;

        UpdateInfo(String packageName, int minVersion) {
            this.packageName = packageName;
            this.minVersion = minVersion;
        }

        /** The browser's package, whose icon the offer shows. */
        public String getIconName() {
            return packageName;
        }

        public boolean isDismissed() {
            return prefs.getInt(KEY_SEEN_VERSION, 0) >= minVersion;
        }

        /** Opens the store page of the browser. */
        public void launch(Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error("SBrowserUpdateManager", "no store: ", e);
            }
        }
    }

    public static synchronized SBrowserUpdateManager getInstance() {
        return instance == null ? instance = new SBrowserUpdateManager(BoostApplication.getAppContext()) : instance;
    }

    private SBrowserUpdateManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.opera.max.sbrowser_update", Context.MODE_PRIVATE);
    }

    /** Null when no update is to be offered. */
    public UpdateInfo getUpdateInfo() {
        int minVersion = ClientConfiguration.getInstance().getInt(KEY_MIN_VERSION, 0);
        String packageName = SharedSBrowserUtils.getBrowserPackage(context);
        if (minVersion <= 0 || packageName == null) {
            return null;
        }
        try {
            if (context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= minVersion) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new UpdateInfo(packageName, minVersion);
    }

    public void markSeen() {
        int minVersion = ClientConfiguration.getInstance().getInt(KEY_MIN_VERSION, 0);
        if (minVersion > 0) {
            prefs.edit().putInt(KEY_SEEN_VERSION, minVersion).apply();
        }
    }
}
