package com.opera.max.ui.v2;

import android.content.Context;
import android.content.pm.PackageManager;

import com.opera.max.BoostApplication;
import com.opera.max.web.VipManager;

/**
 * The services that screens and the app manager share: the VIP manager, the Facebook app that the
 * Facebook features work with, and the flag that the generic app blocking dialog was shown.
 */
public final class AppServices {

    private static AppServices instance;

    public final VipManager vipManager;
    public final InstalledApp facebookUltraApp;
    /** Set while the generic app blocking dialog stands for the blocked apps. */
    public final DebugPreferences.Flag blockingFlag;

    private AppServices(Context context) {
        vipManager = VipManager.getInstance();
        facebookUltraApp = new InstalledApp(context, "com.facebook.katana");
        blockingFlag = DebugPreferences.getInstance(context).newFlag("blocking_notification_sent", false);
    }

    public static synchronized AppServices getInstance() {
        if (instance == null)
            instance = new AppServices(BoostApplication.getAppContext());
        return instance;
    }

    /** An app of another maker that a feature works with. */
    public static final class InstalledApp {
        private final Context context;
        public final String packageName;

        InstalledApp(Context context, String packageName) {
            this.context = context.getApplicationContext();
            this.packageName = packageName;
        }

        public boolean isInstalled() {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
