package com.opera.max.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Tells what a process of the app runs, from the processes that the manifest gives its
 * activities: the main process, a web app's own process, or another one.
 */
public final class ProcessClassifier {

    public enum Kind {
        Main,
        WebApp,
        Other;

        public boolean isWebApp() {
            return this == WebApp;
        }
    }

    private ProcessClassifier() {
    }

    public static Kind classify(Context context, String processName) {
        if (processName.equals(context.getApplicationInfo().processName)) {
            return Kind.Main;
        }
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo activity : activities) {
                    if (processName.equals(activity.processName) && activity.name.contains("WebViewActivity$WebApp")) {
                        return Kind.WebApp;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: nothing runs in it.
        }
        return Kind.Other;
    }
}
