/*
 * Watches the traffic of installed apps whose package belongs to a web app that still needs
 * installing. Once a package moves more than 1 MiB within five minutes, it shows
 * UltraAppOverlayActivity's overlay for that package. Usage events from WebUsageManager are queued
 * in pendingList, then drained on the main looper into one AppDataUsage tracker per uid, which
 * keeps one-minute byte buckets. After an overlay, a one-hour grace period stops counting for that
 * uid. A stored per-uid count drops the uid from tracking once it reaches three. onStart registers
 * the listeners and builds the trackers; onStop unregisters them and clears the trackers.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.ui.dashboard.UltraAppOverlayActivity;
import com.opera.max.webapps.WebAppManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class OverlayAppTracker implements WebUsageManager.UsageListener, app.events.StateListener {

    private final static long TIME_WINDOW_MS = TimeUnit.MINUTES.toMillis(5);
    private final static long SAMPLE_SIZE_MS = TimeUnit.MINUTES.toMillis(1);
    private final static long MAX_GRACE_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * 1 << 20 is 1048576 bytes.
     */
    private final static long MAX_USAGE_BYTES = 1 << 20;

    /**
     * Once a uid's stored count reaches this value, the uid is no longer tracked.
     */
    private final static int MAX_OVERLAY_COUNT = 3;

    public static void flushNotifications(OverlayAppTracker overlayAppTracker) {
        overlayAppTracker.notifyPending();
    }

    private class AppDataUsage {
        final int uid;
        final String packageName;
        final Deque<UsageSample> samples = new ArrayDeque<>();

        long graceUntil;
        long totalBytes;

        AppDataUsage(int uid, String packageName) {
            this.uid = uid;
            this.packageName = packageName;

            // Grace times are elapsedRealtime values kept in prefs, so a tracker rebuilt for the
            // same uid keeps its grace period.
            graceUntil = OverlayAppTracker.this.getGraceTime(uid);

            // Reject a stored grace time lying further ahead than the maximum grace period.
            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime restarts at boot, so a value stored before a restart can lie far
            // ahead; such a value is cleared and saved as 0.
            if (graceUntil > now + MAX_GRACE_MS) {
                graceUntil = 0;
                OverlayAppTracker.this.saveGraceTime(uid, graceUntil);
            }
        }

        private void addSample(long time, long bytes) {
            UsageSample sample = samples.peekFirst();

            // Samples are pushed at the head, so peekFirst returns the newest bucket. A new bucket
            // starts once the newest is a full minute old. For example, time 125000 makes a bucket
            // at 120000, bytes at 179999 join it, and 180000 starts the next one.
            if (sample == null || sample.timestamp + SAMPLE_SIZE_MS <= time) {
                sample = new UsageSample();
                sample.timestamp = time - (time % SAMPLE_SIZE_MS);
                samples.push(sample);
            }

            sample.bytes += bytes;
            totalBytes += bytes;
        }

        private void pruneSamples(long now) {
            // Walks from the oldest bucket and drops every bucket outside the five-minute window,
            // subtracting its bytes from totalBytes. For example, a bucket at 0 is dropped when
            // now reaches 300000.
            Iterator<UsageSample> sampleIterator = samples.descendingIterator();

            while (sampleIterator.hasNext()) {
                UsageSample sample = sampleIterator.next();

                if (sample.timestamp + TIME_WINDOW_MS <= now) {
                    sampleIterator.remove();
                    totalBytes -= sample.bytes;
                }
            }
        }

        void recordBytes(long bytes) {
            long now = SystemClock.elapsedRealtime();

            // During grace, bytes are ignored rather than buffered, so the window restarts empty
            // afterwards.
            if (graceUntil >= now)
                return;

            pruneSamples(now);
            addSample(now, bytes);

            // The window is cleared and grace starts before the overlay is shown, so a single
            // burst cannot show it twice.
            if (totalBytes > MAX_USAGE_BYTES) {
                samples.clear();
                totalBytes = 0;

                graceUntil = now + MAX_GRACE_MS;
                OverlayAppTracker.this.saveGraceTime(uid, graceUntil);

                UltraAppOverlayActivity.showOverlay(packageName);
            }
        }
    }

    private static class UsageSample {
        long timestamp;
        long bytes;
    }

    private static OverlayAppTracker instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final List<WebUsage.TrafficKey> pendingList = new ArrayList<>();
    private final Handler handler;
    private SparseArray<AppDataUsage> trackers = new SparseArray<>();

    /**
     * Posted by onUsage to drain pendingList on the main looper.
     */
    private final Runnable refreshRunnable = new FlushPendingTask(this);

    private long getGraceTime(int uid) {
        return prefs.getLong(graceKey(uid), 0);
    }

    private static String graceKey(int uid) {
        // Grace times share the prefs file with usage counts, which use the bare decimal uid as
        // their key.
        return uid + ".graceTime";
    }

    private OverlayAppTracker(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("overlay_apps", Context.MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized OverlayAppTracker getInstance(Context context) {
        if (instance == null) {
            instance = new OverlayAppTracker(context);
        }
        return instance;
    }

    private void saveGraceTime(int uid, long graceTime) {
        prefs.edit().putLong(graceKey(uid), graceTime).apply();
    }

    @Override
    public void onStateChanged() {
        refreshOverlayApps();
    }

    @Override
    public void onUsage(WebUsage.TrafficKey key) {
        // Keys with isOn false are ignored.
        if (!key.isOn())
            return;

        // Only the add that makes the list non-empty posts, so a burst of events costs one post.
        if (addPending(key))
            handler.post(refreshRunnable);
    }

    public void onStart() {
        WebUsageManager.getInstance(context).addListener(this);
        AppManager.getInstance(context).addListener(this);
        refreshOverlayApps();
    }

    public void onStop() {
        AppManager.getInstance(context).removeListener(this);
        WebUsageManager.getInstance(context).removeListener(this);
        trackers.clear();
    }

    private void refreshOverlayApps() {
        // A fresh array is built and existing trackers are carried over by uid, so their samples
        // and grace survive. Uids that no longer qualify drop out.
        SparseArray<AppDataUsage> oldTrackers = trackers;
        trackers = new SparseArray<>();

        AppManager.SettingsSnapshot settingsSnapshot = AppManager.getInstance(context).getSnapshot();

        // Collect the packages of web apps that need an install and are not excluded.
        Set<String> badPackages = new HashSet<>();

        SparseArray<AppManager.AppInfo> allInstalledApps = settingsSnapshot.getAllApps();

        for (int index = 0; index < allInstalledApps.size(); index++) {
            AppManager.AppInfo appInfo = allInstalledApps.valueAt(index);
            WebAppManager.WebAppEntry webAppEntry = appInfo.getWebAppEntry();

            if (webAppEntry == null || !webAppEntry.needsInstall())
                continue;

            if (webAppEntry.config.isExcluded())
                continue;

            badPackages.addAll(webAppEntry.config.packageNames);
        }

        // One editor collects all removals and is applied once at the end, and only if something
        // was removed.
        SharedPreferences.Editor edit = null;

        for (AppManager.AppInfo app : (Set<AppManager.AppInfo>) settingsSnapshot.getApps(0)) {
            if (app.isRemoved())
                continue;

            // Browsers, ad blockers and system apps are never tracked, and their stored values are
            // left in place.
            if (app.isBrowser() || app.isAdBlocker() || app.isSystemApp())
                continue;

            int uid = app.getId();

            if (!app.isTrackable()) {
                // Remove stored values of apps that are not tracked.
                String uidString = Integer.toString(uid);

                if (prefs.contains(uidString)) {
                    if (edit == null)
                        edit = prefs.edit();
                    edit.remove(uidString);
                }

                String graceKey = graceKey(uid);
                if (prefs.contains(graceKey)) {
                    if (edit == null)
                        edit = prefs.edit();
                    edit.remove(graceKey);
                }

                continue;
            }

            String packageName = app.getPackageName();

            if (!badPackages.contains(packageName))
                continue;

            // Apps that reached the limit are skipped here, so a stored count of 3 keeps them out
            // across refreshes.
            if (getUsageCount(uid) >= MAX_OVERLAY_COUNT)
                continue;

            AppDataUsage tracker = oldTrackers.get(uid);
            if (tracker == null)
                tracker = new AppDataUsage(uid, packageName);

            trackers.put(uid, tracker);
        }

        if (edit != null) {
            edit.apply();
        }
    }

    public void markGraced(int uid) {
        // Storing the limit ends overlays for this uid, provided the uid is currently tracked.
        storeUsageCount(uid, MAX_OVERLAY_COUNT);
    }

    private int getUsageCount(int uid) {
        return prefs.getInt(Integer.toString(uid), 0);
    }

    public void recordUsage(int uid) {
        storeUsageCount(uid, getUsageCount(uid) + 1);
    }

    private void storeUsageCount(int uid, int count) {
        // Counts are written only for uids that currently have a tracker; calls for other uids are
        // ignored.
        if (trackers.get(uid) == null)
            return;

        prefs.edit().putInt(Integer.toString(uid), count).apply();

        // Reaching the limit drops the tracker at once, so no further usage counts toward an
        // overlay.
        if (count >= MAX_OVERLAY_COUNT)
            trackers.delete(uid);
    }

    private List<WebUsage.TrafficKey> drainPending() {
        List<WebUsage.TrafficKey> pendingCopy;

        synchronized (pendingList) {
            // Copying under the lock lets recordBytes run without holding the lock while new
            // events keep arriving.
            pendingCopy = new ArrayList<>(pendingList);
            pendingList.clear();
        }

        return pendingCopy;
    }

    private void notifyPending() {
        List<WebUsage.TrafficKey> pendingCopy = drainPending();

        for (WebUsage.TrafficKey key : pendingCopy) {
            // Events for uids without a tracker are dropped.
            AppDataUsage tracker = trackers.get(key.uid);

            if (tracker == null)
                continue;

            tracker.recordBytes(key.getTotal());
        }
    }

    private boolean addPending(WebUsage.TrafficKey key) {
        synchronized (pendingList) {
            pendingList.add(key);
            return pendingList.size() == 1;
        }
    }
}
