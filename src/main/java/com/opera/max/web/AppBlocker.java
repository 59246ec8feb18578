/*
 * Keeps package names in private preferences as one string set under "dismissed". getInstance
 * gives a single instance bound to the application context, and dismiss adds names to that set.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The apps whose offer to turn on Autopilot the user dismissed (AutopilotOverlayActivity), kept
 * across restarts.
 */
public class AppBlocker {
    private static AppBlocker instance;

    private final SharedPreferences prefs;

    private AppBlocker(Context context) {
        prefs = context.getSharedPreferences("com.opera.max.app_blocker", Context.MODE_PRIVATE);
    }

    public static synchronized AppBlocker getInstance(Context context) {
        if (instance == null) instance = new AppBlocker(context.getApplicationContext());
        return instance;
    }

    /**
     * Synchronized so that two concurrent dismiss calls can't overwrite each other's
     * read-modify-write of the set.
     */
    public synchronized void dismiss(String packageName) {
        // The copy is needed because the set returned by getStringSet must not be modified.
        Set<String> dismissed = new HashSet<>(prefs.getStringSet("dismissed", new HashSet<>()));
        // A name already in the set skips the write.
        if (dismissed.add(packageName)) prefs.edit().putStringSet("dismissed", dismissed).apply();
    }
}
