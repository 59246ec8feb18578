/*
 * Builds, on a pool thread, a text with the app's package and version, the device's maker and
 * model, its Android release and API level, the edition and the default locale. Back on the main
 * thread it stores that text in a field shared by every collector, marks itself finished and calls
 * the listener. Start it with execute(), once per instance as AsyncTask allows.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Locale;

/**
 * Collects, off the main thread, the facts about the device and the app that a feedback report
 * may carry, then tells the listener.
 */
public class DeviceInfoCollector extends AsyncTask<Void, Void, String> {

    public interface Listener {
        void onLoadComplete();
    }

    /**
     * Shared by all instances; the last collection to finish overwrites it, under the synchronized
     * accessors.
     */
    private static String collectedInfo;

    private final Context context;
    private final Listener listener;
    private boolean finished;

    public DeviceInfoCollector(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** Null until a collection has finished. */
    public static synchronized String getCollectedInfo() {
        return collectedInfo;
    }

    private static synchronized void setCollectedInfo(String info) {
        collectedInfo = info;
    }

    public void execute() {
        // The thread pool lets the collection run without queueing behind other AsyncTasks on the
        // default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected String doInBackground(Void... params) {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found still yields a report, with "?" as its version.
            version = "?";
        }
        return "App: " + context.getPackageName() + " " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nEdition: " + FeatureFlags.getEdition()
                + "\nLocale: " + Locale.getDefault();
    }

    @Override
    protected void onPostExecute(String info) {
        setCollectedInfo(info);
        finished = true;
        listener.onLoadComplete();
    }
}
