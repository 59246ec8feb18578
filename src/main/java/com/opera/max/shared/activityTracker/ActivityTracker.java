package com.opera.max.shared.activityTracker;

import android.app.Activity;
import android.content.Context;

/**
 * Counts the app's activities that are started, over the whole process, and remembers a launch
 * that is under way until the launched activity starts.
 */
public class ActivityTracker {

    private static ActivityTracker instance;

    private int startedCount;
    private boolean launching;

    public static synchronized ActivityTracker getInstance(Context context) {
        return instance == null ? instance = new ActivityTracker() : instance;
    }

    public static ActivityTracker create(Activity activity) {
        return getInstance(activity);
    }

    public static ActivityTracker forActivity(Activity activity) {
        return getInstance(activity);
    }

    public synchronized void onLaunching() {
        launching = true;
    }

    public synchronized void onStarted() {
        startedCount++;
        launching = false;
    }

    public synchronized void onStopped() {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    public void onStart() {
        onStarted();
    }

    public void onStop() {
        onStopped();
    }
}
